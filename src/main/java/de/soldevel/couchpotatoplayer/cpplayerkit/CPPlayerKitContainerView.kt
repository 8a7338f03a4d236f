/*
 * Hosts a player surface as a React Native native view and drives it through a controller that
 * prefers the MPV engine. Prop setters only record desired values, clamping some of them.
 * commitPendingUpdates compares each desired value with its applied copy and sends only the
 * differences to the controller. It loads a new source whenever the url, user agent, live flag or
 * hardware flag changes. Controller callbacks go through the listener to emit helpers, which build
 * maps and dispatch them as named events to this view's React tag. After teardown,
 * commitPendingUpdates does nothing.
 */
package de.soldevel.couchpotatoplayer.cpplayerkit

import android.view.ViewGroup
import android.widget.FrameLayout
import com.jallatec.cpplayerkit.CPPlayerController
import com.jallatec.cpplayerkit.CPPlayerErrorCode
import com.jallatec.cpplayerkit.CPPlayerListener
import com.jallatec.cpplayerkit.CPPlayerSnapshot
import com.jallatec.cpplayerkit.CPPlayerSource
import com.jallatec.cpplayerkit.CPPlayerState
import com.jallatec.cpplayerkit.CPPlayerTrack
import com.jallatec.cpplayerkit.CPPlayerTrackType
import com.jallatec.cpplayerkit.CPPlayerView
import com.jallatec.cpplayerkit.engine.CPPlayerEnginePreference
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

/**
 * Most props come in pairs: a desired field written by a setter and an applied field that records
 * what was last sent to the controller. A null or reset applied value forces the next commit to
 * send that setting again.
 */
class CPPlayerKitContainerView(private val themedContext: ThemedReactContext) : FrameLayout(themedContext) {
  /**
   * Invoked once by teardown and then cleared, so it cannot fire twice.
   */
  internal var onPictureInPictureOwnerReleased: (() -> Unit)? = null

  private val playerView = CPPlayerView(themedContext).also { view ->
    view.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    )
  }

  /**
   * Built with the application context rather than the themed context.
   */
  private val controller = CPPlayerController(
    context = themedContext.applicationContext,
    enginePreference = CPPlayerEnginePreference.MPV,
  )

  private var streamUrl: String? = null
  private var userAgent: String? = null
  private var paused: Boolean = false
  private var playbackRate: Double = 1.0
  private var videoUpscaling: String = "default"
  private var audioDelayMs: Double = 0.0
  private var subtitleDelayMs: Double = 0.0
  private var lowLatencyLive: Boolean = false
  private var hardwareAcceleration: Boolean = true
  private var bufferSizeMb: Int = 0
  /**
   * Values of zero or below give no start position on load. Negative values never trigger a seek
   * on a running source.
   */
  private var seekPosition: Double = -1.0
  /**
   * Each change of this token to a positive value stops playback once. Zero or negative changes
   * are recorded but do nothing.
   */
  private var stopPlaybackToken: Double = 0.0
  private var selectedAudioTrackId: Double? = null
  private var selectedTextTrackId: Double? = null

  private var appliedVideoUpscaling: String? = null
  private var appliedSeekPosition: Double = -1.0
  private var appliedStopPlaybackToken: Double = 0.0
  /**
   * Null means no source is loaded. A stop, a blank url or teardown sets it back to null.
   */
  private var loadedSourceSignature: String? = null
  /**
   * Keyed by the numeric suffix of each track id, which is the id the JS side selects by.
   */
  private var audioTracksByNativeId: Map<Int, CPPlayerTrack> = emptyMap()
  private var textTracksByNativeId: Map<Int, CPPlayerTrack> = emptyMap()

  // Forces the text track selection to be applied once for each new source or track list,
  // even when the selected id has not changed.
  private var didApplyTextTrackSelection = false
  private var appliedAudioTrackId: Double? = null
  private var appliedTextTrackId: Double? = null
  /**
   * Re-entrancy guard. While a selection is being applied, onTracksChanged still reindexes and
   * emits, but it does not reset the applied ids.
   */
  private var applyingTrackSelection = false
  /**
   * Reset on each new source load, so the first-frame event fires once per source.
   */
  private var firstFrameEmitted = false
  private var appliedPlaybackRate: Double? = null
  private var appliedAudioDelayMs: Double? = null
  private var appliedSubtitleDelayMs: Double? = null
  private var appliedPaused: Boolean? = null

  private var released = false

  // Last positive duration seen for the loaded, non-live source; used when the ended
  // snapshot carries no duration.
  private var lastKnownDurationMs: Long = 0L

  internal fun pictureInPictureView(): CPPlayerView = playerView

  private val listener = object : CPPlayerListener {
    override fun onReady(snapshot: CPPlayerSnapshot) {
      emitVideoLoad(snapshot)
      emitStateChanged(snapshot)
    }

    override fun onStateChanged(snapshot: CPPlayerSnapshot) {
      emitVideoLoad(snapshot)
      emitStateChanged(snapshot)
    }

    // Later first-frame callbacks for the same source are ignored.
    override fun onFirstFrame(snapshot: CPPlayerSnapshot) {
      if (!firstFrameEmitted) {
        firstFrameEmitted = true
        emitFirstFrame()
      }
    }

    // ENDED progress is skipped here because onEnded emits its own final progress event at the end
    // position.
    override fun onProgress(snapshot: CPPlayerSnapshot) {
      if (snapshot.state != CPPlayerState.ENDED) {
        emitProgress(snapshot)
      }
      emitStateChanged(snapshot)
    }

    // A new track list may change which native ids exist. The applied ids are therefore cleared so
    // the current selection is sent again against the new list.
    override fun onTracksChanged(snapshot: CPPlayerSnapshot) {
      indexTracks(snapshot)
      emitTracksChanged(snapshot)
      if (applyingTrackSelection) return
      appliedAudioTrackId = null
      appliedTextTrackId = null
      didApplyTextTrackSelection = false
      applyTrackSelection()
    }

    // When there is no message, the error text falls back to the error code's name.
    override fun onError(code: CPPlayerErrorCode, message: String?, snapshot: CPPlayerSnapshot?) {
      emitVideoError(code, message)
      snapshot?.let { emitStateChanged(it) }
    }

    override fun onEnded(snapshot: CPPlayerSnapshot) {
      // For a loaded, non-live source, report a final progress event at the end position,
      // falling back to the last known duration when the snapshot has none.
      if (loadedSourceSignature != null && !snapshot.isLive) {
        // For example, an ended snapshot with durationMs 0 and a remembered 125000 emits progress
        // with position and duration both 125000.
        val endMs = snapshot.durationMs.takeIf { it > 0 } ?: lastKnownDurationMs
        if (endMs > 0) {
          emitProgress(snapshot.copy(positionMs = endMs, durationMs = endMs))
        }
      }
      emitStateChanged(snapshot)
    }
  }

  init {
    layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    )
    addView(playerView)
    setOnClickListener { emitSurfaceTap() }
    // The listener is registered before the view is attached, so callbacks caused by attaching are
    // received.
    controller.addListener(listener)
    controller.attach(playerView)
  }

  /**
   * Must be called after a batch of setters; the setters alone have no effect on playback. The
   * order is: reload if needed, seek, speed, delays, tracks, play or pause, then stop.
   */
  fun commitPendingUpdates() {
    if (released) return
    // Applied even without a url. It is recorded only when the controller accepts it, so a
    // rejected mode is tried again on every commit.
    if (appliedVideoUpscaling != videoUpscaling) {
      if (controller.setVideoUpscaling(videoUpscaling)) {
        appliedVideoUpscaling = videoUpscaling
      }
    }
    val url = streamUrl
    // A blank or null url with a loaded source stops playback in the else branch.
    if (!url.isNullOrBlank()) {
      val signature = sourceSignature(url)
      val sourceIsLoaded = signature == loadedSourceSignature
      if (!sourceIsLoaded) {
        // Per-source state is reset so that first-frame, video-load and duration tracking start
        // fresh for the new source.
        firstFrameEmitted = false
        lastVideoLoadSignature = null
        lastKnownDurationMs = 0L
        // Only a positive seekPosition becomes a start position. Zero or -1 starts from the
        // beginning.
        val startPosition = seekPosition.takeIf { it > 0.0 }
        val source = CPPlayerSource(
          uri = url,
          userAgent = userAgent?.takeIf { it.isNotBlank() },
          isLive = lowLatencyLive,
          startPositionMs = startPosition?.toLong(),
          metadata = mapOf(
            "mpv.hwdec" to
              if (hardwareAcceleration) "mediacodec,mediacodec-copy" else "no",
          ),
        )
        controller.load(source)
        loadedSourceSignature = signature
        // Marks the current seekPosition as consumed by the load, so the seek branch below does
        // not repeat it.
        appliedSeekPosition = seekPosition
        // Nulling these forces play or pause, and both track selections, to be sent again to the
        // freshly loaded source.
        appliedPaused = null
        appliedAudioTrackId = null
        appliedTextTrackId = null
        didApplyTextTrackSelection = false
      }
      // The start position is applied by the load above; later changes seek the running source.
      if (sourceIsLoaded && seekPosition != appliedSeekPosition) {
        if (seekPosition >= 0.0) {
          controller.seekTo(seekPosition.toLong())
        }
        appliedSeekPosition = seekPosition
      }
      // Live mode pins the speed to 1.0. For example, playbackRate 2.0 with lowLatencyLive true
      // sends 1.0.
      val effectivePlaybackRate = if (lowLatencyLive) 1.0 else playbackRate
      if (!sourceIsLoaded || appliedPlaybackRate != effectivePlaybackRate) {
        controller.setPlaybackSpeed(effectivePlaybackRate.toFloat())
        appliedPlaybackRate = effectivePlaybackRate
      }
      // The controller is called only when a new source was loaded or the value changed. The
      // applied value is updated only on success, so a rejected delay is retried on the next
      // commit.
      if ((!sourceIsLoaded || appliedAudioDelayMs != audioDelayMs) &&
        controller.setAudioDelay(audioDelayMs)
      ) {
        appliedAudioDelayMs = audioDelayMs
      }
      if ((!sourceIsLoaded || appliedSubtitleDelayMs != subtitleDelayMs) &&
        controller.setSubtitleDelay(subtitleDelayMs)
      ) {
        appliedSubtitleDelayMs = subtitleDelayMs
      }
      applyTrackSelection()
      // Play or pause is sent after every other setting for the current commit.
      if (appliedPaused != paused) {
        if (paused) controller.pause() else controller.play()
        appliedPaused = paused
      }
      // The token is recorded before the check, so the same positive token stops playback only
      // once. Clearing loadedSourceSignature means the next commit with a non-blank url loads the
      // source again.
      if (stopPlaybackToken != appliedStopPlaybackToken) {
        appliedStopPlaybackToken = stopPlaybackToken
        if (stopPlaybackToken > 0.0) {
          loadedSourceSignature = null
          lastKnownDurationMs = 0L
          controller.stop()
          appliedPaused = null
        }
      }
    } else if (loadedSourceSignature != null) {
      loadedSourceSignature = null
      lastKnownDurationMs = 0L
      controller.stop()
      appliedPaused = null
    }
  }

  fun setStreamUrl(value: String?) {
    streamUrl = value
  }

  fun setUserAgent(value: String?) {
    userAgent = value
  }

  fun setPaused(value: Boolean) {
    paused = value
  }

  fun setPlaybackRate(value: Double) {
    // Non-finite input becomes 1.0, and other values are clamped. For example, 10 becomes 4.0 and
    // 0.1 becomes 0.25.
    playbackRate = value.takeIf { it.isFinite() }?.coerceIn(0.25, 4.0) ?: 1.0
  }

  fun setVideoUpscaling(value: String?) {
    videoUpscaling = value ?: "default"
  }

  fun setAudioDelayMs(value: Double) {
    // Non-finite input becomes 0, and other values are clamped to plus or minus 5000 ms.
    audioDelayMs = value.takeIf { it.isFinite() }?.coerceIn(-5_000.0, 5_000.0) ?: 0.0
  }

  fun setSubtitleDelayMs(value: Double) {
    subtitleDelayMs = value.takeIf { it.isFinite() }?.coerceIn(-5_000.0, 5_000.0) ?: 0.0
  }

  fun setLowLatencyLive(value: Boolean) {
    lowLatencyLive = value
  }

  fun setHardwareAcceleration(value: Boolean) {
    hardwareAcceleration = value
  }

  fun setBufferSizeMb(value: Int) {
    bufferSizeMb = value
  }

  fun setSeekPosition(value: Double) {
    seekPosition = value
  }

  fun setStopPlaybackToken(value: Double) {
    stopPlaybackToken = value
  }

  fun setSelectedAudioTrackId(value: Double?) {
    selectedAudioTrackId = value
  }

  fun setSelectedTextTrackId(value: Double?) {
    selectedTextTrackId = value
  }

  /**
   * Any change to these four values counts as a different source and triggers a reload. For
   * example, a url u with no user agent, not live and hardware on gives "u||false|true".
   */
  private fun sourceSignature(url: String): String = listOf(
    url,
    userAgent.orEmpty(),
    lowLatencyLive.toString(),
    hardwareAcceleration.toString(),
  ).joinToString("|")

  /**
   * The selected ids are numbers from JS, converted to Int and looked up in the native-id maps. An
   * id with no matching track is still recorded as applied, so it is not retried until the track
   * list changes.
   */
  private fun applyTrackSelection() {
    if (applyingTrackSelection) return
    applyingTrackSelection = true
    try {
      if (selectedAudioTrackId != appliedAudioTrackId) {
        appliedAudioTrackId = selectedAudioTrackId
        selectedAudioTrackId?.toInt()?.let { id ->
          audioTracksByNativeId[id]?.let { controller.selectAudioTrack(it.id) }
        }
      }

      // The text selection is always sent once per source or track list, even when the id has not
      // changed; a null id passes null to the controller.
      if (!didApplyTextTrackSelection || selectedTextTrackId != appliedTextTrackId) {
        didApplyTextTrackSelection = true
        appliedTextTrackId = selectedTextTrackId
        val id = selectedTextTrackId?.toInt()
        if (id == null) {
          controller.selectSubtitleTrack(null)
        } else {
          textTracksByNativeId[id]?.let { controller.selectSubtitleTrack(it.id) }
        }
      }
    } finally {
      applyingTrackSelection = false
    }
  }

  /**
   * Safe to call repeatedly; only the first call acts. The picture-in-picture owner is released
   * and the listener removed before the controller is released. Any exception from release is
   * swallowed.
   */
  fun teardown() {
    if (released) return
    released = true
    loadedSourceSignature = null
    lastKnownDurationMs = 0L
    onPictureInPictureOwnerReleased?.invoke()
    onPictureInPictureOwnerReleased = null
    controller.removeListener(listener)
    runCatching { controller.release() }
  }

  /**
   * Tracks whose id has no numeric suffix are left out. If two tracks share a suffix, the later
   * one wins in toMap.
   */
  private fun indexTracks(snapshot: CPPlayerSnapshot) {
    audioTracksByNativeId = snapshot.availableAudioTracks.mapNotNull { track ->
      nativeId(track)?.let { it to track }
    }.toMap()
    textTracksByNativeId = snapshot.availableSubtitleTracks.mapNotNull { track ->
      nativeId(track)?.let { it to track }
    }.toMap()
  }

  // The native id is the numeric segment after the last ':' of the track id.
  private fun nativeId(track: CPPlayerTrack): Int? =
    track.id.substringAfterLast(':').toIntOrNull()

  private fun emitVideoLoad(snapshot: CPPlayerSnapshot) {
    // Nothing is emitted until the video has positive dimensions.
    if (snapshot.videoWidth <= 0 || snapshot.videoHeight <= 0) return
    val signature = listOf(
      snapshot.videoWidth,
      snapshot.videoHeight,
      snapshot.fps,
      snapshot.fileFormat,
      snapshot.videoCodec,
      snapshot.videoProfile,
      snapshot.colorTransfer,
      snapshot.colorPrimaries,
      snapshot.dynamicRange,
      snapshot.audioCodec,
      snapshot.audioProfile,
      snapshot.audioChannelCount,
      snapshot.audioSampleRate,
      snapshot.spatialAudioFormat,
    ).joinToString("|")
    // The event is sent only when a media property changes. The signature is cleared on each new
    // source load.
    if (signature == lastVideoLoadSignature) return
    lastVideoLoadSignature = signature
    val eventData = Arguments.createMap().apply {
      putInt("width", snapshot.videoWidth)
      putInt("height", snapshot.videoHeight)
      snapshot.fps?.let { putDouble("fps", it) }
      snapshot.fileFormat?.let { putString("container", it) }
      snapshot.videoCodec?.let { putString("videoCodec", it) }
      snapshot.videoProfile?.let { putString("videoProfile", it) }
      snapshot.colorTransfer?.let { putString("colorTransfer", it) }
      snapshot.colorPrimaries?.let { putString("colorPrimaries", it) }
      snapshot.dynamicRange?.let { putString("dynamicRange", it.label) }
      snapshot.audioCodec?.let {
        putArray("audioCodecs", Arguments.createArray().apply { pushString(it) })
        putString("audioCodec", it)
      }
      snapshot.audioProfile?.let { putString("audioProfile", it) }
      snapshot.audioChannelCount?.let { putInt("audioChannelCount", it) }
      snapshot.audioSampleRate?.let { putInt("audioSampleRate", it) }
      snapshot.spatialAudioFormat?.let { putString("spatialAudioFormat", it) }
    }
    dispatch("onCPPlayerKitVideoLoad", eventData)
  }

  private var lastVideoLoadSignature: String? = null

  private fun emitVideoError(errorCode: CPPlayerErrorCode, message: String?) {
    dispatch("onCPPlayerKitVideoError", Arguments.createMap().apply {
      putString("error", message ?: errorCode.name)
    })
  }

  /**
   * Both values are milliseconds, even though the event keys say currentTime and duration.
   */
  private fun emitProgress(snapshot: CPPlayerSnapshot) {
    dispatch("onCPPlayerKitProgress", Arguments.createMap().apply {
      putDouble("currentTime", snapshot.positionMs.toDouble())
      putDouble("duration", snapshot.durationMs.toDouble())
    })
  }

  private fun emitTracksChanged(snapshot: CPPlayerSnapshot) {
    dispatch("onCPPlayerKitTracksChanged", Arguments.createMap().apply {
      putArray("audioTracks", tracksToArray(snapshot.availableAudioTracks, CPPlayerTrackType.AUDIO))
      putArray("textTracks", tracksToArray(snapshot.availableSubtitleTracks, CPPlayerTrackType.SUBTITLE))
    })
  }

  private fun tracksToArray(tracks: List<CPPlayerTrack>, type: CPPlayerTrackType): WritableArray {
    val array = Arguments.createArray()
    // Tracks whose type does not match are dropped. The id field is omitted when the track id has
    // no numeric suffix, but stableKey always carries the full id.
    tracks.filter { it.type == type }.forEach { track ->
      val row = Arguments.createMap()
      nativeId(track)?.let { row.putInt("id", it) }
      row.putString("stableKey", track.id)
      track.label?.let { row.putString("label", it) }
      track.language?.let { row.putString("language", it) }
      track.codec?.let { row.putString("codec", it) }
      row.putBoolean("selected", track.isSelected)
      array.pushMap(row)
    }
    return array
  }

  private fun emitFirstFrame() {
    dispatch("onCPPlayerKitFirstFrame", Arguments.createMap())
  }

  private fun emitSurfaceTap() {
    dispatch("onCPPlayerKitSurfaceTap", Arguments.createMap())
  }

  private fun emitStateChanged(snapshot: CPPlayerSnapshot) {
    // Remember the duration of the loaded source from any snapshot that describes it.
    if (snapshot.state.let { it == CPPlayerState.READY || it == CPPlayerState.PLAYING ||
        it == CPPlayerState.PAUSED || it == CPPlayerState.BUFFERING }) {
      // Live sources have no finite duration to remember.
      if (!released && loadedSourceSignature != null && !snapshot.isLive && snapshot.durationMs > 0) {
        lastKnownDurationMs = snapshot.durationMs
      }
    }
    dispatch("onCPPlayerKitStateChanged", Arguments.createMap().apply {
      putString("backend", snapshot.backend)
      putString("playbackState", snapshot.state.name.lowercase())
      putBoolean("supportsVideoUpscaling", snapshot.supportsVideoUpscaling)
      putString("videoUpscaling", snapshot.videoUpscaling)
      putBoolean("supportsTimingOffsets", snapshot.supportsTimingOffsets)
      putBoolean("supportsChapterSelection", snapshot.supportsChapterSelection)
      putInt("chapterCount", snapshot.chapterCount)
      putInt("currentChapter", snapshot.currentChapter)
      putDouble("audioDelayMs", snapshot.audioDelayMs)
      putDouble("subtitleDelayMs", snapshot.subtitleDelayMs)
      putDouble("positionMs", snapshot.positionMs.toDouble())
      putDouble("durationMs", snapshot.durationMs.toDouble())
      putInt("width", snapshot.videoWidth)
      putInt("height", snapshot.videoHeight)
      snapshot.fps?.let { putDouble("fps", it) }
      snapshot.videoCodec?.let { putString("videoCodec", it) }
      snapshot.fileFormat?.let { putString("container", it) }
      snapshot.dynamicRange?.let { putString("dynamicRange", it.label) }
      snapshot.spatialAudioFormat?.let { putString("spatialAudioFormat", it) }
      // Picture-in-picture is always reported as unsupported and inactive.
      putBoolean("pictureInPictureSupported", false)
      putBoolean("pictureInPictureActive", false)
    })
  }

  private fun dispatch(name: String, payload: WritableMap) {
    val surfaceId = UIManagerHelper.getSurfaceId(themedContext)
    // The event is dropped silently when no dispatcher exists for this view's tag.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(themedContext, id) ?: return
    dispatcher.dispatchEvent(CPPlayerKitEvent(surfaceId, id, name, payload))
  }

  /**
   * A named event whose name and payload are set per dispatch, so one class carries every event
   * type this view sends.
   */
  private class CPPlayerKitEvent(
    surfaceId: Int,
    viewTag: Int,
    private val name: String,
    private val payload: WritableMap,
  ) : Event<CPPlayerKitEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap = payload
  }

  /**
   * Passes the index straight to the controller and returns the controller's own boolean result.
   */
  fun selectChapter(index: Int): Boolean = controller.selectChapter(index)

  fun controllerSnapshot(): CPPlayerSnapshot = controller.snapshot()
}
