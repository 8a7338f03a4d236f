/*
 * Checks whether the device and a given Activity can use Picture in Picture, then asks the
 * Activity to enter it or to take new parameters. enter and update both run capability before
 * touching the Activity and turn any non-SUPPORTED answer into a result through fromCapability.
 * Both build their parameters through buildParams. A refusal or a RuntimeException from the
 * platform comes back as a FAILED result with a message instead of being thrown.
 */
package com.jallatec.cpplayerkit

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational

class CPPlayerPictureInPictureController {
    /**
     * The order of checks matters: below API 26 the answer is NOT_SUPPORTED even when activity is
     * null, so a null activity yields ACTIVITY_REQUIRED only on API 26 and up.
     */
    fun capability(activity: Activity? = null): CPPlayerPictureInPictureCapability {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return CPPlayerPictureInPictureCapability(
                CPPlayerPictureInPictureStatus.NOT_SUPPORTED,
                "Android Picture in Picture requires API 26."
            )
        }
        if (activity == null) {
            return CPPlayerPictureInPictureCapability(
                CPPlayerPictureInPictureStatus.ACTIVITY_REQUIRED,
                "Activity integration is required to enter Picture in Picture."
            )
        }
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return CPPlayerPictureInPictureCapability(
                CPPlayerPictureInPictureStatus.NOT_SUPPORTED,
                "Device does not report Picture in Picture support."
            )
        }
        return CPPlayerPictureInPictureCapability(CPPlayerPictureInPictureStatus.SUPPORTED)
    }

    fun enter(
        activity: Activity?,
        options: CPPlayerPictureInPictureOptions = CPPlayerPictureInPictureOptions()
    ): CPPlayerPictureInPictureResult {
        val capability = capability(activity)
        // The null check repeats what capability already rules out, so the compiler can treat
        // activity as non-null below.
        if (capability.status != CPPlayerPictureInPictureStatus.SUPPORTED || activity == null) {
            return CPPlayerPictureInPictureResult.fromCapability(capability)
        }
        // Entering while already in Picture in Picture is reported as ALREADY_ACTIVE instead of
        // asking again.
        if (activity.isInPictureInPictureMode) {
            return CPPlayerPictureInPictureResult(CPPlayerPictureInPictureResultStatus.ALREADY_ACTIVE)
        }
        return try {
            // A false return means the system declined and is reported as FAILED; a thrown
            // RuntimeException also becomes FAILED, with only the exception's class name in the
            // message.
            if (activity.enterPictureInPictureMode(buildParams(options))) {
                CPPlayerPictureInPictureResult(CPPlayerPictureInPictureResultStatus.ENTERED)
            } else {
                CPPlayerPictureInPictureResult(
                    CPPlayerPictureInPictureResultStatus.FAILED,
                    "Activity rejected Picture in Picture."
                )
            }
        } catch (e: RuntimeException) {
            CPPlayerPictureInPictureResult(
                CPPlayerPictureInPictureResultStatus.FAILED,
                "Picture in Picture could not start (${e::class.java.simpleName})."
            )
        }
    }

    fun update(
        activity: Activity?,
        options: CPPlayerPictureInPictureOptions = CPPlayerPictureInPictureOptions()
    ): CPPlayerPictureInPictureResult {
        val capability = capability(activity)
        if (capability.status != CPPlayerPictureInPictureStatus.SUPPORTED || activity == null) {
            return CPPlayerPictureInPictureResult.fromCapability(capability)
        }
        return try {
            // The call is made whether or not the Activity is in Picture in Picture now, and
            // UPDATED means only that it did not throw.
            activity.setPictureInPictureParams(buildParams(options))
            CPPlayerPictureInPictureResult(CPPlayerPictureInPictureResultStatus.UPDATED)
        } catch (e: RuntimeException) {
            CPPlayerPictureInPictureResult(
                CPPlayerPictureInPictureResultStatus.FAILED,
                "Picture in Picture parameters could not update (${e::class.java.simpleName})."
            )
        }
    }

    internal fun buildParams(options: CPPlayerPictureInPictureOptions): PictureInPictureParams {
        // Clamp each side of the ratio to 1..2390.
        val width = options.aspectRatioWidth.coerceIn(1, 2390)
        // A zero or negative side becomes 1, which keeps the Rational denominator non-zero. The
        // ratio is then kept within what Android accepts, 1:2.39 to 2.39:1, so 4000 by 0 becomes
        // 239:100.
        val height = options.aspectRatioHeight.coerceIn(1, 2390)
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(width, height).coerceIn(MIN_ASPECT_RATIO, MAX_ASPECT_RATIO))

        // Auto-enter and seamless resize exist on the builder only from API 31, so on older
        // devices those two options are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(options.autoEnterEnabled)
            builder.setSeamlessResizeEnabled(options.seamlessResizeEnabled)
        }

        return builder.build()
    }

    private companion object {
        val MIN_ASPECT_RATIO = Rational(100, 239)
        val MAX_ASPECT_RATIO = Rational(239, 100)
    }
}
