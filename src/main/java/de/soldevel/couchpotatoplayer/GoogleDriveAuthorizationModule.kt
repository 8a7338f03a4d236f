/*
 * Lets React Native JavaScript obtain a Google access token for the Drive app-data scope through a
 * promise, and later clear it or disconnect. authorize runs on the UI thread and stores a single
 * pending Request. It then asks the Play Services authorization client, which either returns a
 * token at once or needs a consent screen started from the current activity, whose result returns
 * through activityListener under the request's code. finish and reject act only while the request
 * is still current, so callbacks arriving after disconnect, host destruction or invalidate are
 * dropped. A stored "disconnected" flag blocks silent authorization until an interactive attempt
 * succeeds.
 */
package de.soldevel.couchpotatoplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope

class GoogleDriveAuthorizationModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  LifecycleEventListener {
  /**
   * activity is null for silent requests; requestCode lets activityListener ignore results started
   * by other code.
   */
  private data class Request(val promise: Promise, val activity: Activity?, val requestCode: Int)

  override fun getName() = "CPPGoogleDriveAuth"

  private val client by lazy { Identity.getAuthorizationClient(context) }
  private val preferences by lazy {
    context.getSharedPreferences("google_drive_authorization", Context.MODE_PRIVATE)
  }
  /**
   * The counter only grows: codes start at 19000 and authorize refuses once 65000 is reached, so
   * 46000 attempts are possible before a restart.
   */
  private var nextRequestCode = 19_000
  /**
   * At most one authorization is in flight; finish, reject and invalidate clear this slot.
   */
  private var pending: Request? = null
  /**
   * invalidate sets this on its calling thread, while the posted callbacks read it on the UI
   * thread.
   */
  @Volatile private var invalidated = false

  private val activityListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
      // Results for other request codes or another activity instance belong to someone else and
      // are left alone.
      val request = pending ?: return
      if (request.requestCode != requestCode || request.activity !== activity) return
      // Any non-OK result, including the user backing out, counts as a cancellation.
      if (resultCode != Activity.RESULT_OK) return reject(
        request,
        "E_GOOGLE_AUTH_CANCELLED",
        "Google authorization cancelled",
      )
      try {
        // A failed consent result throws here and is mapped by fail.
        finish(request, client.getAuthorizationResultFromIntent(intent))
      } catch (error: Exception) {
        fail(request, error)
      }
    }
  }

  init {
    context.addActivityEventListener(activityListener)
    context.addLifecycleEventListener(this)
  }

  @ReactMethod
  fun authorize(interactive: Boolean, promise: Promise) {
    // The checks, the pending slot and the task listeners, which Play Services runs on the main
    // thread by default, all stay on one thread.
    UiThreadUtil.runOnUiThread {
      if (invalidated) return@runOnUiThread promise.reject(
        "E_GOOGLE_AUTH_UNAVAILABLE",
        "Google authorization unavailable",
      )
      // After disconnect, silent attempts fail without contacting Play Services; an interactive
      // attempt is still allowed and clears the flag when it succeeds.
      if (!interactive && preferences.getBoolean("disconnected", false)) return@runOnUiThread promise.reject(
        "E_GOOGLE_AUTH_REQUIRED",
        "Google Drive is not connected",
      )
      if (pending != null) return@runOnUiThread promise.reject(
        "E_GOOGLE_AUTH_BUSY",
        "Google authorization already in progress",
      )
      val availability = GoogleApiAvailability.getInstance()
      if (availability.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
        return@runOnUiThread promise.reject("E_GOOGLE_PLAY_SERVICES", "Google Play Services unavailable")
      }
      // A silent request keeps no activity, so finish skips its activity checks and the preference
      // write.
      val activity = if (interactive) context.currentActivity else null
      if (interactive && (activity == null || activity.isFinishing || activity.isDestroyed)) {
        return@runOnUiThread promise.reject("E_GOOGLE_AUTH_NO_ACTIVITY", "Open the app to connect Google Drive")
      }
      if (nextRequestCode >= 65_000) return@runOnUiThread promise.reject(
        "E_GOOGLE_AUTH_UNAVAILABLE",
        "Restart the app to connect Google Drive",
      )
      // Post-increment: the first request gets 19000 and the counter becomes 19001.
      val request = Request(promise, activity, nextRequestCode++)
      pending = request
      try {
        val authorizationRequest = AuthorizationRequest.builder()
          .setRequestedScopes(listOf(Scope(DRIVE_SCOPE)))
          .build()
        client.authorize(authorizationRequest)
          .addOnSuccessListener { result ->
            if (!isCurrent(request)) return@addOnSuccessListener
            // Without a resolution, access is already granted and the result carries the token.
            if (!result.hasResolution()) return@addOnSuccessListener finish(request, result)
            // A silent request cannot show a consent screen, so it reports that connecting is
            // required.
            if (!interactive) return@addOnSuccessListener reject(
              request,
              "E_GOOGLE_AUTH_REQUIRED",
              "Google Drive is not connected",
            )
            val intent = result.pendingIntent
            val currentActivity = request.activity
            // The user may have left or switched activities while the client was working, so the
            // activity is checked again before launching.
            if (currentActivity == null || currentActivity !== context.currentActivity ||
              currentActivity.isFinishing || currentActivity.isDestroyed || intent == null
            ) return@addOnSuccessListener reject(
              request,
              "E_GOOGLE_AUTH_NO_ACTIVITY",
              "Open the app to connect Google Drive",
            )
            try {
              currentActivity.startIntentSenderForResult(intent.intentSender, request.requestCode, null, 0, 0, 0)
            } catch (error: Exception) {
              fail(request, error)
            }
          }
          .addOnFailureListener { error -> fail(request, error) }
      } catch (error: Exception) {
        fail(request, error)
      }
    }
  }

  private fun isCurrent(request: Request) = !invalidated && pending === request

  private fun finish(request: Request, result: AuthorizationResult) {
    if (!isCurrent(request)) return
    val activity = request.activity
    // Applies only to interactive requests, whose consent screen returned to this exact activity.
    if (activity != null && (activity !== context.currentActivity || activity.isFinishing || activity.isDestroyed)) {
      return reject(request, "E_GOOGLE_AUTH_NO_ACTIVITY", "Google authorization activity changed")
    }
    val token = result.accessToken
    // A partial grant without the Drive scope, or a missing token, is treated as a denial.
    if (!result.grantedScopes.contains(DRIVE_SCOPE) || token.isNullOrBlank()) {
      return reject(
        request,
        "E_GOOGLE_SCOPE_DENIED",
        "Google Drive app storage access was not granted",
      )
    }
    // Only an interactive success clears the disconnected flag; commit writes it synchronously,
    // before the promise resolves.
    if (request.activity != null && !preferences.edit().putBoolean("disconnected", false).commit()) {
      return reject(request, "E_GOOGLE_AUTH_FAILED", "Could not save the Google Drive connection")
    }
    // pending is cleared before resolving so an immediate follow-up authorize is not rejected as
    // busy.
    pending = null
    request.promise.resolve(token)
  }

  private fun reject(request: Request, code: String, message: String) {
    if (!isCurrent(request)) return
    pending = null
    request.promise.reject(code, message)
  }

  private fun fail(request: Request, error: Exception) {
    // Only a CANCELED status maps to the cancelled code; the message is the same either way.
    val cancelled = error is ApiException && error.statusCode == CommonStatusCodes.CANCELED
    reject(
      request,
      if (cancelled) "E_GOOGLE_AUTH_CANCELLED" else "E_GOOGLE_AUTH_FAILED",
      "Google authorization could not complete",
    )
  }

  @ReactMethod
  fun clearToken(token: String, promise: Promise) {
    // Blank tokens are refused before reaching the client; success resolves with null.
    if (invalidated || token.isBlank()) return promise.reject(
      "E_GOOGLE_AUTH_UNAVAILABLE",
      "Google authorization unavailable",
    )
    val request = ClearTokenRequest.builder().setToken(token).build()
    client.clearToken(request)
      .addOnSuccessListener { promise.resolve(null) }
      .addOnFailureListener {
        promise.reject("E_GOOGLE_AUTH_FAILED", "Could not clear the Google access token")
      }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // If the flag cannot be written, nothing else changes and any pending request stays alive.
      if (invalidated ||
        !preferences.edit().putBoolean("disconnected", true).commit()
      ) return@runOnUiThread promise.reject(
        "E_GOOGLE_AUTH_UNAVAILABLE",
        "Could not disconnect Google Drive",
      )
      // Cancelling the in-flight request here makes its later callbacks fail isCurrent and do
      // nothing.
      pending?.let { reject(it, "E_GOOGLE_AUTH_CANCELLED", "Google authorization was cancelled") }
      promise.resolve(null)
    }
  }

  override fun onHostResume() = Unit

  override fun onHostPause() = Unit

  override fun onHostDestroy() {
    // Destroying the host rejects the pending request rather than leaving its promise unsettled.
    pending?.let { reject(it, "E_GOOGLE_AUTH_CANCELLED", "Google authorization activity closed") }
  }

  override fun invalidate() {
    // Set before posting, so isCurrent turns false at once for any callback that runs before the
    // posted block.
    invalidated = true
    UiThreadUtil.runOnUiThread {
      val request = pending
      // pending is cleared directly instead of through reject, which would return early now that
      // invalidated is true.
      pending = null
      request?.promise?.reject(
        "E_GOOGLE_AUTH_CANCELLED",
        "Google authorization was cancelled",
      )
      context.removeActivityEventListener(activityListener)
      context.removeLifecycleEventListener(this)
    }
    super.invalidate()
  }

  private companion object {
    /**
     * grantedScopes is compared against this exact string.
     */
    const val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata"
  }
}
