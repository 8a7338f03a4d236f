/*
 * Exposes the Android TV preview channel publisher to JavaScript as promise-based methods. Each
 * call hands off to CPAndroidTvPreviewPublisher and resolves with its Boolean result, rejecting
 * only when an exception escapes the publisher.
 */
package de.soldevel.couchpotatoplayer

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CPAndroidTvPreviewModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "CPAndroidTvPreview"

    @ReactMethod
    fun publishPayload(payload: String, promise: Promise) {
        try {
            // The publisher catches its own errors, so a skipped or failed publish resolves false
            // instead of rejecting.
            promise.resolve(CPAndroidTvPreviewPublisher.publish(reactContext, payload))
        } catch (error: Exception) {
            promise.reject("CP_ANDROID_TV_PREVIEW_PUBLISH_FAILED", "Could not publish Android TV preview channel.", error)
        }
    }

    @ReactMethod
    fun clear(promise: Promise) {
        try {
            promise.resolve(CPAndroidTvPreviewPublisher.clear(reactContext))
        } catch (error: Exception) {
            promise.reject("CP_ANDROID_TV_PREVIEW_CLEAR_FAILED", "Could not clear Android TV preview channel.", error)
        }
    }
}
