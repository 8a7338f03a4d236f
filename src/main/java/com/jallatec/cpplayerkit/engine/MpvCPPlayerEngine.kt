/*
 * Plays media through libmpv behind the engine interface. A load records a pending request tagged
 * with a generation number. Once the runtime is ready, the mpv context is created and configured.
 * The file is opened only after the context exists and the view has supplied a surface, whichever
 * of the two comes last. Stop, option and loadfile work runs in order on one daemon command
 * thread. Event-loop callbacks update the state and reach the listener as snapshots, and the
 * generation and path checks drop events from loads that were replaced. Volume, mute, speed,
 * delays and upscaling are stored here and pushed to mpv at creation, or at once if a context
 * already exists.
 */
package com.jallatec.cpplayerkit.engine

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.Surface
import com.jallatec.cpplayerkit.CPPlayerErrorCode
import com.jallatec.cpplayerkit.CPPlayerListener
import com.jallatec.cpplayerkit.CPPlayerSnapshot
import com.jallatec.cpplayerkit.CPPlayerSource
import com.jallatec.cpplayerkit.CPPlayerState
import com.jallatec.cpplayerkit.CPPlayerView
import com.jallatec.cpplayerkit.mpv.CPMpvCommand
import com.jallatec.cpplayerkit.mpv.CPMpvDiagnostics
import com.jallatec.cpplayerkit.mpv.CPMpvErrorMapper
import com.jallatec.cpplayerkit.mpv.CPMpvEventLoop
import com.jallatec.cpplayerkit.mpv.CPMpvLib
import com.jallatec.cpplayerkit.mpv.CPMpvOptionMapper
import com.jallatec.cpplayerkit.mpv.CPMpvPropertyObserver
import com.jallatec.cpplayerkit.mpv.CPMpvRuntime
import com.jallatec.cpplayerkit.mpv.CPMpvSurfaceTarget
import com.jallatec.cpplayerkit.mpv.CPMpvTrackMapper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves as both the engine and the view's surface target, so after attach the view calls
 * attachSurface, resizeSurface and detachSurface on this same object.
 */
internal class MpvCPPlayerEngine(
    context: Context,
    private val runtime: CPMpvRuntime = CPMpvLib.newSession()
) : CPPlayerEngine, CPMpvSurfaceTarget {
    private val appContext = context.applicationContext
    /**
     * Losing focus runs pause(), which also abandons focus, sets PAUSED and notifies the listener.
     */
    private val audioFocusManager = CPPlayerAudioFocusManager(appContext).apply {
        setOnFocusLost { pause() }
    }
    private val propertyObserver = CPMpvPropertyObserver()
    /**
     * The loop is added to the runtime in ensureCreated and removed in release. Its three
     * callbacks route mpv events, property changes and end-file reasons into this class.
     */
    private val eventLoop = CPMpvEventLoop(::handleEvent, ::handlePropertyChanged, ::handleEndFile)
    private var listener: CPPlayerListener? = null
    private var view: CPPlayerView? = null
    private var source: CPPlayerSource? = null
    private var state: CPPlayerState = CPPlayerState.IDLE
    private var lastErrorCode: CPPlayerErrorCode? = null
    private var lastErrorMessage: String? = null
    /**
     * Kept on a 0..1 scale and multiplied by 100 for mpv, so 0.5 is sent as 50.0.
     */
    private var requestedVolume: Float = 1f
    private var muted: Boolean = false
    /**
     * Holds only "default" or "high-quality"; setVideoUpscaling normalizes anything else to one of
     * the two.
     */
    private var videoUpscaling: String = "default"
    private var audioDelayMs: Double = 0.0
    private var subtitleDelayMs: Double = 0.0
    private var playbackSpeed: Double = 1.0
    /**
     * The generation the client currently wants. It is null after stop or release, which makes
     * isCurrentLoadEvent reject every later event.
     */
    private var activeLoadGeneration: Int? = null
    /**
     * Reset by each load, so onFirstFrame fires at most once per load.
     */
    private var firstFrameReported = false
    /**
     * Set by FILE_LOADED for the current load. It gates PLAYBACK_RESTART handling and the chapter
     * reads in buildSnapshot.
     */
    private var sourceReady = false
    /**
     * Read on the command thread when startLoad sets the initial pause value.
     */
    @Volatile
    private var playWhenReady = false
    private var lastProgressEventMs = 0L
    private var lastStatePropertyEventMs = 0L
    /**
     * Bumped by each load, stop and release. Queued work compares its captured number with this
     * one: if load A got 1 and load B got 2, A's block sees 1 != 2 and returns.
     */
    private val loadGeneration = AtomicInteger(0)
    /**
     * At most one request waits for the context and surface; a newer load replaces it.
     */
    private var pendingLoad: PendingLoad? = null
    /**
     * One thread runs the queued load work in submission order, away from the caller's thread, and
     * as a daemon it does not keep the process alive.
     */
    private val commandExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "CPPlayerKitMpvCommand").apply { isDaemon = true }
    }
    /**
     * These flags are read from the command thread and from surface and event callbacks, hence
     * volatile.
     */
    @Volatile
    private var created = false
    @Volatile
    private var surfaceAttached: Boolean = false
    @Volatile
    private var released = false

    override fun setListener(listener: CPPlayerListener?) {
        this.listener = listener
    }

    override fun attach(view: CPPlayerView) {
        // Once released, attaching has no effect.
        if (released) return
        this.view = view
        // Registering here prompts the view to hand over a surface. attachSurface ignores it until
        // the context exists, which is why ensureCreated registers again after creation.
        view.setMpvSurfaceTarget(this)
    }

    override fun load(source: CPPlayerSource) {
        if (released) return
        // A blank uri such as "  " fails with SOURCE_INVALID and leaves the previous source and
        // state fields as they were.
        if (source.uri.isBlank()) {
            fail(CPPlayerErrorCode.SOURCE_INVALID, "CPPlayerSource.uri is required.")
            return
        }

        this.source = source
        sourceReady = false
        firstFrameReported = false
        playWhenReady = false
        val generation = loadGeneration.incrementAndGet()
        activeLoadGeneration = generation
        state = CPPlayerState.LOADING
        lastErrorCode = null
        lastErrorMessage = null
        // The listener learns of LOADING through a light snapshot that skips the full property
        // read.
        listener?.onStateChanged(buildSnapshot(false))
        // Written under the lock because startPendingLoad may take it from another thread.
        synchronized(this) {
            pendingLoad = PendingLoad(source, generation)
        }

        // The block first checks that this load is still the latest, so a load replaced before the
        // runtime was ready does nothing.
        runtime.runWhenReady {
            if (!released && generation == loadGeneration.get() && ensureCreated()) {
                // Release may have run while ensureCreated was busy. Release then saw created as
                // false and skipped releasing the runtime, so the new context is destroyed here
                // instead.
                if (released) {
                    runtime.destroy()
                    created = false
                    return@runWhenReady
                }
                // A newer load may have arrived during creation; its own ready block is left to
                // start it.
                if (generation != loadGeneration.get()) return@runWhenReady
                startPendingLoad()
            }
        }
    }

    /**
     * Called from the load's ready block and from attachSurface. It proceeds only with a context,
     * an attached surface and no release. It takes and clears pendingLoad under the lock, so one
     * request is not started twice.
     */
    private fun startPendingLoad() {
        val load = synchronized(this) {
            if (!created || !surfaceAttached || released) return
            pendingLoad?.also { pendingLoad = null }
        } ?: return
        startLoad(load.source, load.generation)
    }

    /**
     * Shares the object lock with release, so no new block is queued once release has set
     * released. The source is mapped to mpv options on the calling thread.
     */
    @Synchronized
    private fun startLoad(source: CPPlayerSource, generation: Int) {
        if (released) return
        val mpvSource = CPMpvOptionMapper.map(source)
        commandExecutor.execute {
            // Checked again on the command thread, because a stop, release or newer load may have
            // come in while the block was queued.
            if (released || generation != loadGeneration.get()) return@execute
            // The old file is stopped first. Then pause is set from playWhenReady, so a play()
            // issued while loading is honoured when the file opens.
            runtime.command(CPMpvCommand(listOf("stop")))
            runtime.setPropertyBoolean("pause", !playWhenReady)
            // Resets source-scoped options that the new source lacks. If the previous source set
            // "referrer" and this one does not, "referrer" is set to "".
            clearMissingSourceOptions(mpvSource.options.keys)
            mpvSource.options.forEach { (key, value) ->
                runtime.setOption(key, value)
            }
            // On an emulator, hardware decoding is turned off after the source options, so this
            // value wins.
            if (IS_EMULATOR) {
                runtime.setOption("hwdec", "no")
            }
            // Checked once more just before loadfile, since the option calls above take time.
            if (released || generation != loadGeneration.get()) return@execute
            // A negative result is reported as a failure only if this load is still the latest.
            if (runtime.commandAsync(CPMpvCommand.loadFile(source.uri, mpvSource.loadOptions)) < 0) {
                if (generation != loadGeneration.get()) return@execute
                fail(CPPlayerErrorCode.PLAYBACK_FAILED, "libmpv loadfile command failed.")
            }
        }
    }

    override fun play() {
        if (released) return
        // Audio focus is requested before unpausing.
        audioFocusManager.request()
        playWhenReady = true
        // Without a context, the flag alone carries the request; startLoad and FILE_LOADED apply
        // it later.
        if (created) {
            runtime.setPropertyBoolean("pause", false)
        }
        // While LOADING the state stays as it is; FILE_LOADED and PLAYBACK_RESTART move it on once
        // the file is open. After stop() no load is active, so the state stays IDLE.
        if (state != CPPlayerState.LOADING && activeLoadGeneration != null) {
            // No context is needed for this change: after an earlier load the state can move to
            // PLAYING right away.
            state = CPPlayerState.PLAYING
        }
        listener?.onStateChanged(buildSnapshot(false))
    }

    override fun pause() {
        if (released) return
        // Clearing the flag also stops FILE_LOADED from unpausing a file that is still loading.
        playWhenReady = false
        if (created) {
            runtime.setPropertyBoolean("pause", true)
        }
        audioFocusManager.abandon()
        // PAUSED is set whatever the prior state was.
        state = CPPlayerState.PAUSED
        listener?.onStateChanged(buildSnapshot(false))
    }

    override fun stop() {
        // These two fields are cleared before the released check, so they are reset even on a
        // released engine.
        activeLoadGeneration = null
        sourceReady = false
        if (released) return
        playWhenReady = false
        pendingLoad = null
        // Bumping the generation drops queued startLoad blocks and late events from the load that
        // was stopped.
        loadGeneration.incrementAndGet()
        if (created) {
            runtime.command(CPMpvCommand(listOf("stop")))
        }
        audioFocusManager.abandon()
        state = CPPlayerState.IDLE
        listener?.onStateChanged(buildSnapshot(false))
    }

    override fun seekTo(positionMs: Long) {
        if (released) return
        if (created) {
            // Before a context exists the seek is dropped, not stored.
            runtime.command(CPMpvCommand.seekAbsolute(positionMs))
        }
    }

    override fun setMuted(muted: Boolean) {
        if (released) return
        this.muted = muted
        if (created) {
            runtime.setPropertyBoolean("mute", muted)
        }
    }

    override fun setVolume(volume: Float) {
        if (released) return
        // Out-of-range values are clamped, so 1.5 becomes 1.0 and is sent as 100.0.
        requestedVolume = volume.coerceIn(0f, 1f)
        if (created) {
            runtime.setPropertyDouble("volume", requestedVolume * 100.0)
        }
    }

    override fun setPlaybackSpeed(speed: Float) {
        if (released) return
        // Clamped to 0.25..4: 8 becomes 4.0. Stored like the delays, so a speed set before
        // creation is applied once the context exists.
        playbackSpeed = speed.coerceIn(0.25f, 4f).toDouble()
        if (created) {
            runtime.setPropertyDouble("speed", playbackSpeed)
        }
    }

    override fun selectChapter(index: Int): Boolean {
        // Needs a live context and a full snapshot to know the chapter count. With 3 chapters,
        // index 3 is rejected.
        if (released || !created) return false
        val snapshot = snapshot()
        if (!snapshot.supportsChapterSelection || index < 0 || index >= snapshot.chapterCount) return false
        // A negative result from mpv makes the call return false without notifying the listener.
        if (runtime.setPropertyString("chapter", index.toString()) < 0) return false
        // A fresh full snapshot lets the listener see the new chapter.
        listener?.onStateChanged(snapshot())
        return true
    }

    override fun setVideoUpscaling(mode: String): Boolean {
        if (released || !runtime.isAvailable()) return false
        // Matching ignores case and surrounding spaces, so " High-Quality " becomes "high-quality"
        // and "sharp" becomes "default".
        val normalizedMode = if (mode.trim().equals("high-quality", ignoreCase = true)) "high-quality" else "default"
        // Without a context the mode is only stored; ensureCreated applies it later through
        // setOption.
        if (created && !applyVideoUpscaling(normalizedMode, runtime::setPropertyString)) {
            // Restore the previously applied scalers when the new mode is rejected.
            applyVideoUpscaling(videoUpscaling, runtime::setPropertyString)
            return false
        }
        videoUpscaling = normalizedMode
        listener?.onStateChanged(buildSnapshot(false))
        return true
    }

    /**
     * The setter is setPropertyString on a live context, or setOption before initialize. listOf
     * evaluates all three calls even when one fails, and the result is true only if every return
     * value is 0 or more.
     */
    private fun applyVideoUpscaling(mode: String, setter: (String, String) -> Int): Boolean {
        val highQuality = mode == "high-quality"
        return listOf(
            setter("scale", if (highQuality) "ewa_lanczossharp" else "bilinear"),
            setter("cscale", if (highQuality) "ewa_lanczossharp" else "bilinear"),
            setter("dscale", if (highQuality) "mitchell" else "bilinear")
        ).all { it >= 0 }
    }

    override fun setAudioDelay(milliseconds: Double): Boolean {
        if (released || !runtime.isAvailable()) return false
        // NaN and the infinities are stored as 0.0.
        val delayMs = if (milliseconds.isFinite()) milliseconds else 0.0
        // If mpv rejects the value, the stored delay keeps its old value and false is returned.
        if (created && runtime.setPropertyDouble("audio-delay", delayMs / 1000.0) < 0) return false
        audioDelayMs = delayMs
        listener?.onStateChanged(buildSnapshot(false))
        return true
    }

    override fun setSubtitleDelay(milliseconds: Double): Boolean {
        if (released || !runtime.isAvailable()) return false
        // Same handling as the audio delay, applied to "sub-delay".
        val delayMs = if (milliseconds.isFinite()) milliseconds else 0.0
        if (created && runtime.setPropertyDouble("sub-delay", delayMs / 1000.0) < 0) return false
        subtitleDelayMs = delayMs
        listener?.onStateChanged(buildSnapshot(false))
        return true
    }

    override fun selectAudioTrack(trackId: String) {
        // A null result from the mapper means the id cannot be mapped and is reported as
        // TRACK_SELECTION_FAILED.
        val mpvTrackId = CPMpvTrackMapper.mpvId(trackId)
        if (mpvTrackId == null) {
            fail(CPPlayerErrorCode.TRACK_SELECTION_FAILED, "Invalid audio track id.")
            return
        }
        if (created) {
            // Without a context the choice is not stored, yet the listener still gets a track
            // snapshot.
            runtime.setPropertyString("aid", mpvTrackId.toString())
        }
        listener?.onTracksChanged(snapshot())
    }

    override fun selectSubtitleTrack(trackId: String?) {
        // A null trackId turns subtitles off by sending "no". A non-null id that fails mapping is
        // an error.
        val mpvTrackId = trackId?.let(CPMpvTrackMapper::mpvId)
        if (trackId != null && mpvTrackId == null) {
            fail(CPPlayerErrorCode.TRACK_SELECTION_FAILED, "Invalid subtitle track id.")
            return
        }
        if (created) {
            runtime.setPropertyString("sid", mpvTrackId?.toString() ?: "no")
        }
        listener?.onTracksChanged(snapshot())
    }

    /**
     * The full form, which reads every runtime property listed in currentProperties.
     */
    override fun snapshot(): CPPlayerSnapshot {
        return buildSnapshot(true)
    }

    /**
     * The false form serves notifications triggered by client calls. It reads only the chapter
     * count and the current chapter, and only once the source is ready. The fields kept in this
     * class then override what the diagnostics built.
     */
    private fun buildSnapshot(readRuntimeProperties: Boolean): CPPlayerSnapshot {
        val properties: Map<String, Any?> = if (readRuntimeProperties) {
            currentProperties()
        } else if (sourceReady && !released) {
            // Only the chapter state is read when a full property read is not requested.
            mapOf(
                "chapter-list/count" to runtime.getPropertyInt("chapter-list/count"),
                "chapter" to runtime.getPropertyInt("chapter")
            )
        } else {
            emptyMap()
        }
        val snapshot = CPMpvDiagnostics.snapshot(
            state = state,
            source = source,
            properties = properties,
            lastErrorCode = lastErrorCode,
            lastErrorMessage = lastErrorMessage
        )
        // Volume and mute come from the requested values, not from mpv. Chapter selection also
        // requires a ready source.
        return snapshot.copy(
            supportsChapterSelection = snapshot.supportsChapterSelection && sourceReady && !released,
            volume = requestedVolume,
            isMuted = muted,
            supportsVideoUpscaling = !released && runtime.isAvailable(),
            videoUpscaling = videoUpscaling,
            supportsTimingOffsets = !released && runtime.isAvailable(),
            audioDelayMs = audioDelayMs,
            subtitleDelayMs = subtitleDelayMs
        )
    }

    @Synchronized
    override fun release() {
        if (released) return
        // Later calls return early on this flag, and queued blocks check it before doing any work.
        released = true
        activeLoadGeneration = null
        sourceReady = false
        videoUpscaling = "default"
        audioDelayMs = 0.0
        subtitleDelayMs = 0.0
        // Captured before created is cleared. It decides whether the runtime is released through
        // the command executor or the executor is simply shut down.
        val shouldRelease = created
        pendingLoad = null
        loadGeneration.incrementAndGet()
        // Unlinking the view stops further surface callbacks into this engine.
        view?.setMpvSurfaceTarget(null)
        view = null
        runtime.removeObserver(eventLoop)
        audioFocusManager.abandon()
        created = false
        listener = null
        state = CPPlayerState.IDLE
        if (shouldRelease) {
            runtime.releaseWhenReady(commandExecutor)
        } else {
            commandExecutor.shutdown()
        }
    }

    /**
     * Ignored before the context exists; ensureCreated registers this target with the view again
     * after creation.
     */
    override fun attachSurface(surface: Surface) {
        if (!created || released) return
        runtime.attachSurface(surface)
        // Turns video output back on after detachSurface set "vo" to null and force-window to no.
        runtime.setOption("force-window", "yes")
        runtime.setPropertyString("vo", "gpu")
        // Set before startPendingLoad, which requires it.
        surfaceAttached = true
        startPendingLoad()
    }

    override fun resizeSurface(width: Int, height: Int) {
        if (!created || released) return
        // Sent as a "WxH" string, e.g. "1920x1080".
        runtime.setPropertyString("android-surface-size", "${width}x${height}")
    }

    override fun detachSurface() {
        if (!created || released) return
        // Cleared first so startPendingLoad cannot begin a load while the surface is going away.
        // The output is set to null before the native surface is detached.
        surfaceAttached = false
        runtime.setPropertyString("vo", "null")
        runtime.setPropertyString("force-window", "no")
        runtime.detachSurface()
    }

    private fun clearMissingSourceOptions(presentOptions: Set<String>) {
        // Each scoped option absent from the new source is reset to "".
        sourceScopedOptions.filterNot(presentOptions::contains).forEach { key ->
            runtime.setOption(key, "")
        }
    }

    /**
     * Runs in this order: create, set options, initialize, set post-initialize options, add
     * observers, mark created, push stored settings. Each failure returns false through fail, and
     * created stays false, so the next load tries creation again.
     */
    private fun ensureCreated(): Boolean {
        if (created) return true
        if (!runtime.isAvailable()) {
            return fail(
                CPMpvErrorMapper.map(runtime.lastLoadError).takeUnless {
                    it == CPPlayerErrorCode.UNKNOWN
                } ?: CPPlayerErrorCode.BACKEND_UNAVAILABLE,
                "libmpv native libraries are unavailable."
            )
        }
        if (runtime.create(appContext) < 0) {
            return fail(CPPlayerErrorCode.MPV_INITIALIZATION_FAILED, "libmpv context could not be created.")
        }

        // These options are set before initialize: no user config files, no terminal or log
        // output, and no ytdl, with GPU output on the Android context and AudioTrack or OpenSL ES
        // audio.
        runtime.setOption("config", "no")
        runtime.setOption("terminal", "no")
        runtime.setOption("msg-level", "all=no")
        runtime.setOption("ytdl", "no")
        runtime.setOption("profile", "fast")
        runtime.setOption("sub-fonts-dir", "/system/fonts")
        runtime.setOption("vo", "gpu")
        runtime.setOption("gpu-context", "android")
        runtime.setOption("opengl-es", "yes")
        runtime.setOption("ao", "audiotrack,opensles")
        runtime.setOption("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1")

        // If the stored mode is rejected, it falls back to "default". If that also fails, the
        // context is destroyed and creation fails.
        if (!applyVideoUpscaling(videoUpscaling, runtime::setOption)) {
            videoUpscaling = "default"
            if (!applyVideoUpscaling("default", runtime::setOption)) {
                runtime.destroy()
                return fail(CPPlayerErrorCode.MPV_INITIALIZATION_FAILED, "libmpv video scaling options failed.")
            }
        }

        // On failure the context is destroyed and created stays false.
        if (runtime.initialize() < 0) {
            runtime.destroy()
            return fail(CPPlayerErrorCode.MPV_INITIALIZATION_FAILED, "libmpv initialization failed.")
        }

        // The window stays off until a surface arrives.
        runtime.setOption("force-window", "no")
        runtime.setOption("idle", "once")

        // Observers are in place before created is set, so the property notifications that follow
        // are not missed.
        runtime.addObserver(eventLoop)
        propertyObserver.observe(runtime)
        created = true
        // Volume, mute, delays and speed stored while no context existed are applied now. mpv
        // takes seconds, so 250 ms becomes 0.25.
        runtime.setPropertyDouble("volume", requestedVolume * 100.0)
        runtime.setPropertyBoolean("mute", muted)
        runtime.setPropertyDouble("audio-delay", audioDelayMs / 1000.0)
        runtime.setPropertyDouble("sub-delay", subtitleDelayMs / 1000.0)
        runtime.setPropertyDouble("speed", playbackSpeed)
        // Registers again on the view's thread, because attachSurface calls made before created
        // was set returned early.
        view?.post {
            if (!released) view?.setMpvSurfaceTarget(this)
        }
        return true
    }

    private fun handleEvent(eventId: Int) {
        if (released) return
        when (eventId) {
            CPMpvLib.MpvEvent.FILE_LOADED -> {
                // The event is accepted only for the latest generation and a matching path; a null
                // path counts as a match.
                val generation = activeLoadGeneration ?: return
                if (generation != loadGeneration.get()) return
                val currentPath = runtime.getPropertyString("path")
                if (currentPath != null && currentPath != source?.uri) return
                sourceReady = true
                // Applies a play() that came in while the file was loading.
                if (playWhenReady) {
                    runtime.setPropertyBoolean("pause", false)
                }
                // The state follows mpv's real pause value: READY if playing, PAUSED if paused.
                state = if (runtime.getPropertyBoolean("pause") == true) CPPlayerState.PAUSED else CPPlayerState.READY
                listener?.onReady(snapshot())
            }
            CPMpvLib.MpvEvent.PLAYBACK_RESTART -> {
                if (sourceReady && state != CPPlayerState.FAILED && isCurrentLoadEvent()) {
                    // PLAYING or PAUSED is taken from mpv's pause value after each restart, such
                    // as the initial start or a seek.
                    state = if (runtime.getPropertyBoolean("pause") == true) CPPlayerState.PAUSED else CPPlayerState.PLAYING
                    val generation = activeLoadGeneration
                    val snapshot = snapshot()
                    listener?.onStateChanged(snapshot)
                    // The listener may have called stop, load or release in its callback, so the
                    // checks are repeated before reporting the first frame.
                    if (activeLoadGeneration != generation || !sourceReady || released || state == CPPlayerState.FAILED) return
                    // Reported once both video dimensions are positive, so media with no video
                    // size never triggers it.
                    if (!firstFrameReported && snapshot.videoWidth > 0 && snapshot.videoHeight > 0) {
                        firstFrameReported = true
                        listener?.onFirstFrame(snapshot)
                    }
                }
            }
            CPMpvLib.MpvEvent.END_FILE -> {
                handleEndFileWithoutReason()
            }
        }
    }

    private fun handlePropertyChanged(property: String) {
        if (released) return
        when (property) {
            "time-pos", "demuxer-cache-time" -> {
                val now = SystemClock.elapsedRealtime()
                // Throttled to one report per 1000 ms: callbacks at 0, 400 and 1100 ms report only
                // at 0 and 1100.
                if (now - lastProgressEventMs >= PROGRESS_EVENT_INTERVAL_MS) {
                    lastProgressEventMs = now
                    listener?.onProgress(snapshot())
                }
            }
            "duration",
            "paused-for-cache" -> dispatchThrottledStatePropertyChange()
            "track-list", "aid", "sid" -> listener?.onTracksChanged(snapshot())
        }
    }

    private fun dispatchThrottledStatePropertyChange() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastStatePropertyEventMs < STATE_PROPERTY_EVENT_INTERVAL_MS) return
        lastStatePropertyEventMs = now
        listener?.onStateChanged(snapshot())
    }

    private fun isCurrentLoadEvent(): Boolean {
        val generation = activeLoadGeneration ?: return false
        if (generation != loadGeneration.get()) return false
        // If mpv reports no path, the event is treated as current.
        val currentPath = runtime.getPropertyString("path") ?: return true
        return currentPath == source?.uri
    }

    private fun handleEndFileWithoutReason() {
        if (!isCurrentLoadEvent()) return
        // In IDLE, as after stop(), the end is ignored.
        if (state == CPPlayerState.IDLE) return
        val currentSource = source
        // For sources the mapper marks as using native live reconnect, an end of file means
        // reconnecting gave up, so it is reported as a failure.
        if (currentSource != null && CPMpvOptionMapper.usesNativeLiveReconnect(currentSource)) {
            fail(
                CPPlayerErrorCode.PLAYBACK_FAILED,
                "Live stream reconnect attempts exhausted. Retry playback manually."
            )
            return
        }
        val snapshot = snapshot()
        // If the end came with no duration, no video size and no tracks, the media never became
        // playable, and it is reported as a failure instead of ENDED.
        if (
            snapshot.durationMs <= 0L &&
            snapshot.videoWidth <= 0 &&
            snapshot.videoHeight <= 0 &&
            snapshot.availableAudioTracks.isEmpty() &&
            snapshot.availableSubtitleTracks.isEmpty()
        ) {
            fail(CPPlayerErrorCode.PLAYBACK_FAILED, "libmpv playback ended before media became playable.")
            return
        }
        state = CPPlayerState.ENDED
        listener?.onEnded(snapshot())
    }

    private fun handleEndFile(reason: Int, error: Int, message: String?) {
        // End-file reasons are handled only for the current load.
        if (released || !isCurrentLoadEvent()) return
        val currentSource = source
        // EOF is a normal end of file. Stop, quit and redirect arise from our own stop, release or
        // reload and are ignored. Anything else is an error.
        when (reason) {
            CPMpvLib.MpvEndFileReason.EOF -> {
                if (currentSource != null && CPMpvOptionMapper.usesNativeLiveReconnect(currentSource)) {
                    fail(
                        CPPlayerErrorCode.PLAYBACK_FAILED,
                        "Live stream reconnect attempts exhausted. Retry playback manually."
                    )
                    return
                }
                state = CPPlayerState.ENDED
                // Audio focus is released when the file ends normally.
                audioFocusManager.abandon()
                listener?.onEnded(snapshot())
            }
            CPMpvLib.MpvEndFileReason.STOP,
            CPMpvLib.MpvEndFileReason.QUIT,
            CPMpvLib.MpvEndFileReason.REDIRECT -> Unit
            else -> {
                // A null message is replaced by a text that carries the error number, which
                // mapMessage then turns into an error code.
                val details = message ?: "libmpv playback ended with error $error."
                fail(CPMpvErrorMapper.mapMessage(details), details)
            }
        }
    }

    /**
     * Returns false so callers can write "return fail(...)". The listener gets a light snapshot
     * that skips the full property read.
     */
    private fun fail(code: CPPlayerErrorCode, message: String): Boolean {
        audioFocusManager.abandon()
        lastErrorCode = code
        // publicMessage may replace the internal message; a null result keeps the original text.
        lastErrorMessage = CPMpvErrorMapper.publicMessage(message) ?: message
        state = CPPlayerState.FAILED
        listener?.onError(code, lastErrorMessage ?: message, buildSnapshot(false))
        return false
    }

    private fun currentProperties(): Map<String, Any?> {
        // Before a context exists the map is empty, and the diagnostics build the snapshot from
        // the fields alone.
        if (!created) return emptyMap()
        // Each key is the mpv property name, read one call at a time and passed unchanged to
        // CPMpvDiagnostics.
        return mapOf(
            "time-pos" to runtime.getPropertyDouble("time-pos"),
            "duration" to runtime.getPropertyDouble("duration"),
            "demuxer-cache-time" to runtime.getPropertyDouble("demuxer-cache-time"),
            "pause" to runtime.getPropertyBoolean("pause"),
            "core-idle" to runtime.getPropertyBoolean("core-idle"),
            "eof-reached" to runtime.getPropertyBoolean("eof-reached"),
            "paused-for-cache" to runtime.getPropertyBoolean("paused-for-cache"),
            "speed" to runtime.getPropertyDouble("speed"),
            "chapter-list/count" to runtime.getPropertyInt("chapter-list/count"),
            "chapter" to runtime.getPropertyInt("chapter"),
            "volume" to runtime.getPropertyDouble("volume"),
            "mute" to runtime.getPropertyBoolean("mute"),
            "width" to runtime.getPropertyInt("width"),
            "height" to runtime.getPropertyInt("height"),
            "dwidth" to runtime.getPropertyInt("dwidth"),
            "dheight" to runtime.getPropertyInt("dheight"),
            "video-params/w" to runtime.getPropertyInt("video-params/w"),
            "video-params/h" to runtime.getPropertyInt("video-params/h"),
            "container-fps" to runtime.getPropertyDouble("container-fps"),
            "estimated-vf-fps" to runtime.getPropertyDouble("estimated-vf-fps"),
            "current-tracks/video/demux-fps" to runtime.getPropertyDouble("current-tracks/video/demux-fps"),
            "video-params/gamma" to runtime.getPropertyString("video-params/gamma"),
            "video-params/primaries" to runtime.getPropertyString("video-params/primaries"),
            "current-tracks/video/codec-profile" to runtime.getPropertyString("current-tracks/video/codec-profile"),
            "current-tracks/audio/codec-profile" to runtime.getPropertyString("current-tracks/audio/codec-profile"),
            "current-tracks/audio/demux-channel-count" to
                runtime.getPropertyInt("current-tracks/audio/demux-channel-count"),
            "current-tracks/audio/demux-samplerate" to runtime.getPropertyInt("current-tracks/audio/demux-samplerate"),
            "current-tracks/audio/title" to runtime.getPropertyString("current-tracks/audio/title"),
            "container-format" to runtime.getPropertyString("container-format"),
            "video-codec" to runtime.getPropertyString("video-codec"),
            "audio-codec" to runtime.getPropertyString("audio-codec"),
            "hwdec-current" to runtime.getPropertyString("hwdec-current"),
            "current-vo" to runtime.getPropertyString("current-vo"),
            "current-gpu-context" to runtime.getPropertyString("current-gpu-context"),
            "current-ao" to runtime.getPropertyString("current-ao"),
            "decoder-frame-drop-count" to runtime.getPropertyInt("decoder-frame-drop-count"),
            "track-list" to runtime.getPropertyMap("track-list")
        )
    }

    /**
     * Pairs a source with the generation it was requested under, so startLoad can reject it if the
     * request was replaced.
     */
    private data class PendingLoad(
        val source: CPPlayerSource,
        val generation: Int
    )

    private companion object {
        private const val PROGRESS_EVENT_INTERVAL_MS = 1_000L
        private const val STATE_PROPERTY_EVENT_INTERVAL_MS = 1_000L
        /**
         * Computed once per process from the Build hardware and fingerprint strings.
         */
        private val IS_EMULATOR =
            Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.FINGERPRINT.contains("generic") ||
                Build.FINGERPRINT.contains("emulator")
        /**
         * Options that each source sets for itself; any that the next source omits are reset by
         * clearMissingSourceOptions.
         */
        val sourceScopedOptions = setOf(
            "user-agent",
            "referrer",
            "http-header-fields",
            "alang",
            "slang",
            "stream-lavf-o",
            "demuxer-lavf-o"
        )
    }
}
