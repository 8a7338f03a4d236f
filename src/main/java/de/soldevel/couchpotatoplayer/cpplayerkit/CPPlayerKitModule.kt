/*
 * Bridges a JavaScript API to the player kit. Promise-based methods read the active player from
 * CPPlayerKitController, select chapters, tear players down, and enter or leave
 * picture-in-picture, resolving each call with a map of readiness and picture-in-picture flags.
 * Starting picture-in-picture records the owning view and activity and registers a mode listener.
 * When the activity enters the mode, the owner's view is presented through the host. Leaving the
 * mode, a failed entry, owner release or invalidate all run restorePictureInPictureHost, which
 * undoes this and clears the links. Several methods resolve fixed values without touching the
 * player.
 */
package de.soldevel.couchpotatoplayer.cpplayerkit

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import com.jallatec.cpplayerkit.CPPlayerPictureInPictureController
import com.jallatec.cpplayerkit.CPPlayerPictureInPictureHost
import com.jallatec.cpplayerkit.CPPlayerPictureInPictureOptions
import com.jallatec.cpplayerkit.CPPlayerPictureInPictureResultStatus
import com.jallatec.cpplayerkit.CPPlayerPictureInPictureStatus
import com.jallatec.cpplayerkit.CPPlayerState
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap

class CPPlayerKitModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    private val appContext = reactContext
    private val pictureInPictureController = CPPlayerPictureInPictureController()
    private val pictureInPictureHost = CPPlayerPictureInPictureHost()
    /**
     * Player view whose picture-in-picture view the host presents; it is set only when entry
     * starts outside picture-in-picture mode, and restorePictureInPictureHost clears it.
     */
    private var pictureInPictureOwner: CPPlayerKitContainerView? = null
    /**
     * Activity the listener is registered on, kept so the same listener instance can be removed
     * from it later.
     */
    private var pictureInPictureActivity: ComponentActivity? = null
    /**
     * Entering the mode presents the owner's view through the host; leaving it restores the host
     * and unregisters this listener.
     */
    private val pictureInPictureListener = Consumer<PictureInPictureModeChangedInfo> { info ->
        if (info.isInPictureInPictureMode) {
            val activity = pictureInPictureActivity
            val owner = pictureInPictureOwner
            if (activity != null && owner != null) {
                // Both links are needed, so an event arriving after a restore has cleared them is
                // ignored.
                pictureInPictureHost.present(activity, owner.pictureInPictureView())
            }
        } else {
            restorePictureInPictureHost()
        }
    }

    override fun getName(): String = NAME

    /**
     * React Native's NativeEventEmitter calls this and removeListeners; this module tracks no
     * listeners.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    @ReactMethod
    fun selectCPPlayerKitChapter(index: Double, promise: Promise) {
        appContext.runOnUiQueueThread {
            // Only finite, non-negative whole numbers within Int range are valid chapter indices.
            val selected = if (
                index.isFinite() &&
                index >= 0 &&
                index <= Int.MAX_VALUE.toDouble() &&
                index % 1.0 == 0.0
            ) {
                // Comparing with true makes a missing active player resolve false, just like a
                // refused selection. For example, 2.0 selects chapter 2, while 2.5, -1.0 or NaN
                // resolve false without calling the player.
                CPPlayerKitController.active()?.selectChapter(index.toInt()) == true
            } else {
                false
            }
            promise.resolve(selected)
        }
    }

    @ReactMethod
    fun getCPPlayerKitState(promise: Promise) {
        // The snapshot is built on the calling thread, not posted to the UI thread.
        promise.resolve(snapshotState())
    }

    @ReactMethod
    fun teardownCPPlayerKit(promise: Promise) {
        // Tearing down releases views and may restore the picture-in-picture host, so it runs on
        // the UI thread.
        UiThreadUtil.runOnUiThread {
            CPPlayerKitController.teardownAll()
            // Teardown always resolves the blocked map with a teardown reason, so callers see
            // ready and every picture-in-picture flag as false afterwards.
            promise.resolve(blockedResult("cpplayerkit-teardown-android"))
        }
    }

    @ReactMethod
    fun startCPPlayerKitPictureInPicture(options: ReadableMap?, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Only a ComponentActivity can take the mode-change listener, so any other activity
            // type is handled as if none were present.
            val activity = appContext.currentActivity as? ComponentActivity
            val owner = CPPlayerKitController.active()
            if (activity == null || owner == null) {
                promise.resolve(blockedResult("cpplayerkit-pip-player-required"))
                return@runOnUiThread
            }

            // When already in picture-in-picture, the existing owner, activity and listener are
            // kept. Otherwise any earlier registration is restored first, so at most one listener
            // and owner are linked.
            if (!activity.isInPictureInPictureMode) {
                restorePictureInPictureHost()
                pictureInPictureOwner = owner
                // If the owner's view is released while it owns picture-in-picture, the host is
                // restored and the links are cleared.
                owner.onPictureInPictureOwnerReleased = {
                    restorePictureInPictureHost()
                }
                pictureInPictureActivity = activity
                activity.addOnPictureInPictureModeChangedListener(pictureInPictureListener)
            }
            // Missing keys, null values or null options fall back to a 16:9 aspect ratio with
            // auto-enter off.
            val result = pictureInPictureController.enter(
                activity,
                CPPlayerPictureInPictureOptions(
                    aspectRatioWidth = options?.getIntIfPresent("aspectRatioWidth") ?: 16,
                    aspectRatioHeight = options?.getIntIfPresent("aspectRatioHeight") ?: 9,
                    autoEnterEnabled = options?.getBooleanIfPresent("autoEnterEnabled") ?: false,
                ),
            )
            // Any status other than entered or already active undoes the registration above, so a
            // failed request leaves no listener or owner behind.
            if (
                result.status != CPPlayerPictureInPictureResultStatus.ENTERED &&
                result.status != CPPlayerPictureInPictureResultStatus.ALREADY_ACTIVE
            ) {
                restorePictureInPictureHost()
            }
            promise.resolve(
                pictureInPictureResult(
                    status = result.status,
                    message = result.message,
                )
            )
        }
    }

    @ReactMethod
    fun stopCPPlayerKitPictureInPicture(promise: Promise) {
        val activity = appContext.currentActivity
        if (activity == null) {
            promise.resolve(blockedResult("cpplayerkit-pip-activity-required"))
            return
        }
        // Outside picture-in-picture nothing is started, yet the result is still reported as
        // UPDATED and inactive.
        if (activity.isInPictureInPictureMode) {
            // Bring the activity back to the front, which leaves picture-in-picture mode.
            val intent = Intent(activity, activity.javaClass).apply {
                // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of
                // stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            activity.startActivity(intent)
        }
        promise.resolve(
            pictureInPictureResult(
                status = CPPlayerPictureInPictureResultStatus.UPDATED,
                message = null,
                active = false,
            ),
        )
    }

    @ReactMethod
    fun getCPPlayerKitPiPMode(promise: Promise) {
        promise.resolve("product")
    }

    @ReactMethod
    fun isCPPlayerKitPiPPreviewEnabled(promise: Promise) {
        promise.resolve(false)
    }

    @ReactMethod
    fun setCPPlayerKitAirPlayEnabled(enabled: Boolean, promise: Promise) {
        promise.resolve(blockedResult("cpplayerkit-airplay-ios-required"))
    }

    @ReactMethod
    fun requestCPPlayerKitInterfaceOrientation(orientation: String, promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun refreshCPPlayerKitPlaybackSurfaces(promise: Promise) {
        promise.resolve(true)
    }

    /**
     * Picture-in-picture fields come from the capability check and the current activity, playback
     * fields from the active player's snapshot. ready and outputReady are always false here.
     */
    private fun snapshotState(): WritableMap {
        val snapshot = CPPlayerKitController.active()?.controllerSnapshot()
        val map = Arguments.createMap()
        map.putBoolean("ready", false)
        map.putBoolean("outputReady", false)
        val pipCapability = pictureInPictureController.capability(appContext.currentActivity)
        val pictureInPictureAvailable =
            pipCapability.status == CPPlayerPictureInPictureStatus.SUPPORTED
        val pipActive = appContext.currentActivity?.isInPictureInPictureMode == true
        // Start is offered only when supported and not already active. For example, supported and
        // active gives false with state "active", while supported and inactive gives true with
        // state "ready".
        map.putBoolean("canStartPictureInPicture", pictureInPictureAvailable && !pipActive)
        map.putBoolean("pictureInPictureReady", pictureInPictureAvailable)
        map.putBoolean("pictureInPictureActive", pipActive)
        map.putBoolean("pictureInPictureSupported", pictureInPictureAvailable)
        map.putString("pictureInPictureState", when {
            pipActive -> "active"
            pictureInPictureAvailable -> "ready"
            else -> "idle"
        })
        if (snapshot != null) {
            map.putString("backend", snapshot.backend)
            // Enum names are lowercased, so IDLE becomes "idle", the same value written when no
            // player is active.
            map.putString("playbackState", snapshot.state.name.lowercase())
            map.putDouble("positionMs", snapshot.positionMs.toDouble())
            map.putDouble("durationMs", snapshot.durationMs.toDouble())
            map.putInt("width", snapshot.videoWidth)
            map.putInt("height", snapshot.videoHeight)
            // When unknown, the codec and container keys are left out rather than set to null.
            snapshot.videoCodec?.let { map.putString("videoCodec", it) }
            snapshot.fileFormat?.let { map.putString("container", it) }
        } else {
            map.putString("playbackState", CPPlayerState.IDLE.name.lowercase())
        }
        return map
    }

    /**
     * Uses the same keys as the other result maps so JavaScript reads one shape. Every capability
     * flag is false, and the reason is repeated as the failure reason.
     */
    private fun blockedResult(reason: String): WritableMap = Arguments.createMap().apply {
        putBoolean("ready", false)
        putBoolean("outputReady", false)
        putString("reason", reason)
        putBoolean("canStartPictureInPicture", false)
        putBoolean("pictureInPictureReady", false)
        putBoolean("pictureInPictureActive", false)
        putBoolean("pictureInPictureSupported", false)
        putString("pictureInPictureState", "failed")
        putString("pictureInPictureFailureReason", reason)
    }

    /**
     * active defaults to true only for ENTERED or ALREADY_ACTIVE; the stop path passes false
     * explicitly.
     */
    private fun pictureInPictureResult(
        status: CPPlayerPictureInPictureResultStatus,
        message: String?,
        active: Boolean = status == CPPlayerPictureInPictureResultStatus.ENTERED ||
            status == CPPlayerPictureInPictureResultStatus.ALREADY_ACTIVE,
    ): WritableMap = Arguments.createMap().apply {
        // Only these statuses clear the readiness flags; others, such as UPDATED, count as ready.
        // FAILED gives state "failed", ENTERED gives "active", and UPDATED with active false gives
        // "stopped".
        val blocked = status in setOf(
            CPPlayerPictureInPictureResultStatus.NOT_SUPPORTED,
            CPPlayerPictureInPictureResultStatus.ACTIVITY_REQUIRED,
            CPPlayerPictureInPictureResultStatus.FAILED,
        )
        putBoolean("ready", !blocked)
        putBoolean("outputReady", !blocked)
        putBoolean("canStartPictureInPicture", !blocked && !active)
        putBoolean("pictureInPictureReady", !blocked)
        putBoolean("pictureInPictureActive", active)
        putBoolean("pictureInPictureSupported", !blocked)
        putString(
            "pictureInPictureState",
            when {
                active -> "active"
                blocked -> "failed"
                else -> "stopped"
            },
        )
        // The failure-reason key carries the controller's message whenever there is one, even for
        // a successful status.
        message?.let { putString("pictureInPictureFailureReason", it) }
    }

    /**
     * The host is restored before the owner is dropped. The owner's release callback is cleared so
     * a later release does not restore again. With nothing linked, only the host restore runs.
     */
    private fun restorePictureInPictureHost() {
        pictureInPictureHost.restore()
        pictureInPictureOwner?.onPictureInPictureOwnerReleased = null
        pictureInPictureOwner = null
        pictureInPictureActivity?.removeOnPictureInPictureModeChangedListener(pictureInPictureListener)
        pictureInPictureActivity = null
    }

    override fun invalidate() {
        // The restore is posted to the UI thread, and super.invalidate runs without waiting for
        // it.
        UiThreadUtil.runOnUiThread {
            restorePictureInPictureHost()
        }
        super.invalidate()
    }

    /**
     * An absent key and an explicit null both yield null, so the caller's default applies.
     */
    private fun ReadableMap.getIntIfPresent(key: String): Int? =
        if (hasKey(key) && !isNull(key)) getInt(key) else null

    private fun ReadableMap.getBooleanIfPresent(key: String): Boolean? =
        if (hasKey(key) && !isNull(key)) getBoolean(key) else null

    companion object {
        /**
         * Name the JavaScript side uses to look up this module.
         */
        const val NAME = "CPPlayerKitBridge"
    }
}
