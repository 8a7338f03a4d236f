/*
 * Connects the React Native view "CPPlayerKitView" to CPPlayerKitContainerView by forwarding each
 * JS prop to a setter on the view. After every batch of prop updates, onAfterUpdateTransaction
 * calls commitPendingUpdates, so the view can apply the changed settings together. Each view is
 * registered with CPPlayerKitController when it is created, then unregistered and torn down when
 * React drops it. The manager also exports an mpvAvailable constant and the direct event names
 * that JS handlers can subscribe to.
 */
package de.soldevel.couchpotatoplayer.cpplayerkit

import android.os.Build
import com.jallatec.cpplayerkit.mpv.CPMpvLib
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class CPPlayerKitViewManager(private val reactContext: ReactApplicationContext) : SimpleViewManager<CPPlayerKitContainerView>() {

    override fun getName(): String = REACT_CLASS

    override fun getExportedViewConstants(): MutableMap<String, Any> {
        // This is true only on API 26 (O) or later when CPMpvLib.isAvailable() also returns true;
        // the && short-circuits, so the library is never queried on older devices.
        val mpvOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CPMpvLib.isAvailable()
        return mutableMapOf("mpvAvailable" to mpvOk)
    }

    override fun createViewInstance(context: ThemedReactContext): CPPlayerKitContainerView {
        return CPPlayerKitContainerView(context).also {
            // Registration here is paired with unregister in onDropViewInstance, so the controller
            // holds each view for exactly its React lifetime.
            CPPlayerKitController.register(it)
        }
    }

    override fun onDropViewInstance(view: CPPlayerKitContainerView) {
        // The view is unregistered before teardown, so the controller stops referencing it before
        // its resources are released.
        CPPlayerKitController.unregister(view)
        view.teardown()
        super.onDropViewInstance(view)
    }

    @ReactProp(name = "streamUrl")
    fun setStreamUrl(view: CPPlayerKitContainerView, value: String?) {
        view.setStreamUrl(value)
    }

    @ReactProp(name = "userAgent")
    fun setUserAgent(view: CPPlayerKitContainerView, value: String?) {
        view.setUserAgent(value)
    }

    /**
     * React Native calls a setter with its declared default when the prop is removed in JS, so
     * clearing paused resumes playback through the same path as setting false.
     */
    @ReactProp(name = "paused", defaultBoolean = false)
    fun setPaused(view: CPPlayerKitContainerView, paused: Boolean) {
        view.setPaused(paused)
    }

    @ReactProp(name = "playbackRate", defaultDouble = 1.0)
    fun setPlaybackRate(view: CPPlayerKitContainerView, rate: Double) {
        view.setPlaybackRate(rate)
    }

    @ReactProp(name = "videoUpscaling")
    fun setVideoUpscaling(view: CPPlayerKitContainerView, value: String?) {
        view.setVideoUpscaling(value)
    }

    @ReactProp(name = "audioDelayMs", defaultDouble = 0.0)
    fun setAudioDelayMs(view: CPPlayerKitContainerView, ms: Double) {
        view.setAudioDelayMs(ms)
    }

    @ReactProp(name = "subtitleDelayMs", defaultDouble = 0.0)
    fun setSubtitleDelayMs(view: CPPlayerKitContainerView, ms: Double) {
        view.setSubtitleDelayMs(ms)
    }

    @ReactProp(name = "lowLatencyLive", defaultBoolean = false)
    fun setLowLatencyLive(view: CPPlayerKitContainerView, value: Boolean) {
        view.setLowLatencyLive(value)
    }

    @ReactProp(name = "hardwareAcceleration", defaultBoolean = true)
    fun setHardwareAcceleration(view: CPPlayerKitContainerView, value: Boolean) {
        view.setHardwareAcceleration(value)
    }

    @ReactProp(name = "bufferSizeMb", defaultInt = 0)
    fun setBufferSizeMb(view: CPPlayerKitContainerView, value: Int) {
        view.setBufferSizeMb(value)
    }

    @ReactProp(name = "videoAspectRatio", defaultDouble = 0.0)
    fun setVideoAspectRatio(view: CPPlayerKitContainerView, @Suppress("UNUSED_PARAMETER") value: Double) {
        // Accepted but ignored.
    }

    @ReactProp(name = "videoZoom", defaultDouble = 0.0)
    fun setVideoZoom(view: CPPlayerKitContainerView, @Suppress("UNUSED_PARAMETER") value: Double) {
        // Accepted but ignored.
    }

    @ReactProp(name = "panScan", defaultDouble = 0.0)
    fun setPanScan(view: CPPlayerKitContainerView, @Suppress("UNUSED_PARAMETER") value: Double) {
        // Accepted but ignored.
    }

    @ReactProp(name = "airPlayEnabled", defaultBoolean = false)
    fun setAirPlayEnabled(view: CPPlayerKitContainerView, @Suppress("UNUSED_PARAMETER") value: Boolean) {
        // Accepted but ignored.
    }

    /**
     * The -1.0 default is passed through unchanged; this manager does not interpret it.
     */
    @ReactProp(name = "seekPosition", defaultDouble = -1.0)
    fun setSeekPosition(view: CPPlayerKitContainerView, positionMs: Double) {
        view.setSeekPosition(positionMs)
    }

    /**
     * The token is forwarded as a Double; the view's setter decides what a changed value triggers.
     */
    @ReactProp(name = "stopPlaybackToken", defaultDouble = 0.0)
    fun setStopPlaybackToken(view: CPPlayerKitContainerView, value: Double) {
        view.setStopPlaybackToken(value)
    }

    @ReactProp(name = "selectedAudioTrackId", defaultDouble = -1.0)
    fun setSelectedAudioTrackId(view: CPPlayerKitContainerView, id: Double) {
        // Negative ids, including the -1.0 default, become null. For example, -1.0 gives null and
        // 2.0 gives 2.0.
        view.setSelectedAudioTrackId(if (id >= 0) id else null)
    }

    @ReactProp(name = "selectedTextTrackId", defaultDouble = -1.0)
    fun setSelectedTextTrackId(view: CPPlayerKitContainerView, id: Double) {
        view.setSelectedTextTrackId(if (id >= 0) id else null)
    }

    override fun onAfterUpdateTransaction(view: CPPlayerKitContainerView) {
        super.onAfterUpdateTransaction(view)
        // This runs once after all setters of one update transaction, after the superclass hook,
        // so the view sees the whole batch of new props at once.
        view.commitPendingUpdates()
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        // Each event maps to a registrationName equal to its own name; for example,
        // "onCPPlayerKitProgress" is delivered to the JS prop onCPPlayerKitProgress.
        for (name in EVENT_NAMES) {
            map[name] = MapBuilder.of("registrationName", name)
        }
        return map
    }

    companion object {
        /**
         * getName returns this string, so it is the component name that JS must use.
         */
        const val REACT_CLASS = "CPPlayerKitView"

        val EVENT_NAMES = listOf(
            "onCPPlayerKitVideoLoad",
            "onCPPlayerKitVideoError",
            "onCPPlayerKitProgress",
            "onCPPlayerKitTracksChanged",
            "onCPPlayerKitStateChanged",
            "onCPPlayerKitFirstFrame",
            "onCPPlayerKitSurfaceTap",
        )

        /**
         * Each call creates a new, empty bridge map.
         */
        fun emptyMap(): WritableMap = Arguments.createMap()

        /**
         * Each call creates a new, empty bridge array.
         */
        fun emptyArray(): ReadableArray = Arguments.createArray()
    }
}
