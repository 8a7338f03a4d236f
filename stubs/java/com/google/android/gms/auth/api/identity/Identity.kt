// Stand-in for Google Play services' authorization client: per application, it remembers the
// scopes the user consented to and the access token it issued. ConsentScreen lets a test play the
// user on the consent screen that a result needing resolution points to.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.util.WeakHashMap

object Identity {
  @JvmStatic fun getAuthorizationClient(context: Context) = AuthorizationClient(context.applicationContext)
}

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
  class Builder {
    private var scopes = listOf<Scope>()
    fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
    fun build() = AuthorizationRequest(scopes)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class AuthorizationResult(val accessToken: String?, val grantedScopes: List<String>, val pendingIntent: PendingIntent?) {
  fun hasResolution() = pendingIntent != null
}

class ClearTokenRequest private constructor(val token: String) {
  class Builder {
    private var token = ""
    fun setToken(token: String) = apply { this.token = token }
    fun build() = ClearTokenRequest(token)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

/** The user's answers on the consent screen, as the intent of its activity result. */
object ConsentScreen {
  const val ACTION = "stand-in.gms.CONSENT"
  internal const val GRANTED = "granted"

  /** The user grants these scopes (none: the user denies them all). */
  fun grant(vararg scopes: String) = Intent().putExtra(GRANTED, scopes)

  /** The user backs out: the answer carries no grant. */
  fun cancel() = Intent()
}

class AuthorizationClient internal constructor(private val app: Context) {
  private class Store(val consented: MutableSet<String> = mutableSetOf(), var token: String? = null)

  private val store = synchronized(stores) { stores.getOrPut(app) { Store() } }

  fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = synchronized(store) {
    val scopes = request.requestedScopes.map { it.scopeUri }
    val consent = Intent(ConsentScreen.ACTION).putExtra("scopes", scopes.toTypedArray())
    Task(
      if (store.consented.containsAll(scopes)) issue(scopes)
      else AuthorizationResult(null, emptyList(), PendingIntent.getActivity(app, 0, consent, PendingIntent.FLAG_IMMUTABLE)),
      null,
    )
  }

  /**
   * Consent is added to the store before the token is issued, so a later authorize for the same
   * scopes returns a token without asking the user again.
   */
  fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult = synchronized(store) {
    val granted = intent?.getStringArrayExtra(ConsentScreen.GRANTED)?.toList()
      ?: throw ApiException(CommonStatusCodes.CANCELED)
    store.consented += granted
    if (granted.isEmpty()) AuthorizationResult(null, granted, null) else issue(granted)
  }

  /** Forgets the token only: consent stays, and the next authorize issues a new token. */
  fun clearToken(request: ClearTokenRequest): Task<Void?> = synchronized(store) {
    if (store.token == request.token) store.token = null
    Task(null, null)
  }

  /**
   * Tokens are local counters that are reused until cleared; Google's come from its servers and
   * expire.
   */
  private fun issue(scopes: List<String>) =
    AuthorizationResult(store.token ?: "token-${++issued}".also { store.token = it }, scopes, null)

  private companion object {
    val stores = WeakHashMap<Context, Store>()
    var issued = 0
  }
}
