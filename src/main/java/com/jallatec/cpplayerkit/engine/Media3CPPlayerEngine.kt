/*
 * Wraps an ExoPlayer behind CPPlayerEngine and turns its callbacks into CPPlayerState values and
 * listener events. Each event carries a snapshot built from the player plus state kept here:
 * source, last error, requested volume and mute. load resolves the source, applies language
 * preferences, sets the media source and records that item's window uid, so that onFirstFrame
 * fires only once and only for that item. While playing, a main-looper handler posts a progress
 * event every second. After release, the player callbacks and most calls return early, and the
 * listener is cleared.
 */
package com.jallatec.cpplayerkit.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.jallatec.cpplayerkit.CPPlayerDiagnostics
import com.jallatec.cpplayerkit.CPPlayerErrorCode
import com.jallatec.cpplayerkit.CPPlayerErrorMapper
import com.jallatec.cpplayerkit.CPPlayerListener
import com.jallatec.cpplayerkit.CPPlayerSnapshot
import com.jallatec.cpplayerkit.CPPlayerSource
import com.jallatec.cpplayerkit.CPPlayerSourceResolver
import com.jallatec.cpplayerkit.CPPlayerState
import com.jallatec.cpplayerkit.CPPlayerTrackMapper
import com.jallatec.cpplayerkit.CPPlayerView

internal class Media3CPPlayerEngine(
    context: Context,
    private val resolver: CPPlayerSourceResolver = CPPlayerSourceResolver(context.applicationContext)
) : CPPlayerEngine {

    private val player = ExoPlayer.Builder(context.applicationContext).build()
    /**
     * Bound to the main looper, so progress events are delivered on the main thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private var listener: CPPlayerListener? = null
    private var view: CPPlayerView? = null
    private var source: CPPlayerSource? = null
    private var state: CPPlayerState = CPPlayerState.IDLE
    private var lastErrorCode: CPPlayerErrorCode? = null
    private var lastErrorMessage: String? = null
    /**
     * Kept apart from player.volume so that unmuting restores it, because muting sets the player
     * volume to 0.
     */
    private var requestedVolume = 1f
    private var muted = false
    private var released = false
    private var progressRunning = false
    private var firstFrameReported = false
    /**
     * Set in load right after setMediaSource; cleared by load, stop and release. While it is null,
     * rendered frames are ignored.
     */
    private var firstFrameWindowUid: Any? = null

    init {
        // The true argument lets ExoPlayer handle audio focus for this media usage.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )

        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime,
                output: Any,
                renderTimeMs: Long
            ) {
                // Only report the first frame rendered for the currently loaded item.
                if (released || firstFrameReported) return
                // A null uid means nothing is loaded, or playback was stopped, so no first frame
                // is due.
                val expectedUid = firstFrameWindowUid ?: return
                if (eventTime.mediaPeriodId == null) return
                val timeline = eventTime.timeline
                if (timeline.isEmpty) return
                val window = timeline.getWindow(eventTime.windowIndex, Timeline.Window())
                // Frames from any other window, such as an item still rendering from before the
                // last load, are skipped.
                if (window.uid != expectedUid) return
                firstFrameReported = true
                listener?.onFirstFrame(snapshot())
            }
        })

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (released) return
                state = when (playbackState) {
                    Player.STATE_IDLE -> CPPlayerState.IDLE
                    Player.STATE_BUFFERING -> CPPlayerState.BUFFERING
                    // READY becomes PLAYING or READY depending on isPlaying; PAUSED is only
                    // produced in onIsPlayingChanged.
                    Player.STATE_READY -> if (player.isPlaying) CPPlayerState.PLAYING else CPPlayerState.READY
                    Player.STATE_ENDED -> CPPlayerState.ENDED
                    else -> CPPlayerState.IDLE
                }
                val snapshot = snapshot()
                // onReady fires on every return to READY, for example after buffering caused by a
                // seek, not just once per load.
                when (state) {
                    CPPlayerState.READY,
                    CPPlayerState.PLAYING,
                    CPPlayerState.PAUSED -> listener?.onReady(snapshot)
                    CPPlayerState.ENDED -> listener?.onEnded(snapshot)
                    else -> listener?.onStateChanged(snapshot)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (released) return
                // isPlaying changes outside READY leave the state alone, so BUFFERING or ENDED is
                // not replaced by PAUSED. Progress ticks run only while playing, so they also stop
                // at the end.
                if (player.playbackState == Player.STATE_READY) {
                    state = if (isPlaying) CPPlayerState.PLAYING else CPPlayerState.PAUSED
                    listener?.onStateChanged(snapshot())
                }
                if (isPlaying) startProgress() else stopProgress()
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (released) return
                listener?.onTracksChanged(snapshot())
            }

            // Unlike the other callbacks, this one has no released check.
            override fun onPlayerError(error: PlaybackException) {
                lastErrorCode = CPPlayerErrorMapper.map(error)
                lastErrorMessage = CPPlayerErrorMapper.publicMessage(error)
                state = CPPlayerState.FAILED
                listener?.onError(
                    lastErrorCode ?: CPPlayerErrorCode.UNKNOWN,
                    lastErrorMessage,
                    snapshot()
                )
            }

            // Speed and video-size changes have no dedicated event, so they are sent as
            // onStateChanged to let listeners read the new snapshot.
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                if (released) return
                listener?.onStateChanged(snapshot())
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (released) return
                listener?.onStateChanged(snapshot())
            }
        })
    }

    override fun setListener(listener: CPPlayerListener?) {
        this.listener = listener
    }

    override fun attach(view: CPPlayerView) {
        if (released) return
        // A second attach replaces the stored view without detaching the first; release detaches
        // only the last one.
        this.view = view
        view.setPlayer(player)
    }

    override fun load(source: CPPlayerSource) {
        if (released) return
        // First-frame tracking is reset before resolving, so a failed resolve leaves no stale uid
        // behind.
        firstFrameWindowUid = null
        firstFrameReported = false
        state = CPPlayerState.LOADING
        this.source = source
        lastErrorCode = null
        lastErrorMessage = null

        val resolved = try {
            resolver.resolve(source)
        } catch (t: Throwable) {
            // The previous item must not go on playing under the failed source.
            player.stop()
            lastErrorCode = CPPlayerErrorMapper.map(t)
            lastErrorMessage = CPPlayerErrorMapper.publicMessage(t)
            state = CPPlayerState.FAILED
            // If the mapper yields no code, a resolve failure is reported as SOURCE_INVALID.
            listener?.onError(lastErrorCode ?: CPPlayerErrorCode.SOURCE_INVALID, lastErrorMessage, snapshot())
            return
        }

        // Apply language preferences only when provided; otherwise keep the current ones.
        val paramsBuilder = player.trackSelectionParameters.buildUpon()
        // A null preference keeps whatever the previous load set, so languages carry over between
        // items.
        source.preferredAudioLanguage?.let { paramsBuilder.setPreferredAudioLanguage(it) }
        source.preferredSubtitleLanguage?.let { paramsBuilder.setPreferredTextLanguage(it) }
        player.trackSelectionParameters = paramsBuilder.build()

        player.setMediaSource(resolved.mediaSource)
        // Read right after setMediaSource, so this is the window of the new source that
        // onRenderedFirstFrame compares against.
        firstFrameWindowUid = player.currentTimeline
            .getWindow(player.currentMediaItemIndex, Timeline.Window())
            .uid
        player.prepare()
        // Seeks only for a positive start on a non-live source. With 0, null or a live source, the
        // player starts at its default position.
        resolved.startPositionMs?.takeIf { it > 0 && !source.isLive }?.let { player.seekTo(it) }
        // Reports LOADING; BUFFERING and READY follow through the player callbacks.
        listener?.onStateChanged(snapshot())
    }

    override fun play() {
        if (released) return
        player.play()
    }

    override fun pause() {
        if (released) return
        player.pause()
    }

    override fun stop() {
        if (released) return
        // Clearing the uid stops any frame rendered after stop from being reported as the first
        // frame.
        firstFrameWindowUid = null
        stopProgress()
        player.stop()
        state = CPPlayerState.IDLE
        listener?.onStateChanged(snapshot())
    }

    override fun seekTo(positionMs: Long) {
        if (released) return
        // Negative positions clamp to 0 (-500 becomes 0); the upper end is left to the player.
        player.seekTo(positionMs.coerceAtLeast(0))
    }

    override fun setMuted(muted: Boolean) {
        if (released) return
        this.muted = muted
        // Unmuting restores the last requested volume; for example, setVolume(0.4) while muted
        // takes effect here.
        player.volume = if (muted) 0f else requestedVolume
    }

    override fun setVolume(volume: Float) {
        if (released) return
        // Values are clamped to 0 to 1 (1.5 becomes 1). While muted, the value is only stored.
        requestedVolume = volume.coerceIn(0f, 1f)
        if (!muted) player.volume = requestedVolume
    }

    override fun setPlaybackSpeed(speed: Float) {
        if (released) return
        // Clamped to 0.25 to 4, so 8 becomes 4 and 0.1 becomes 0.25.
        player.setPlaybackSpeed(speed.coerceIn(0.25f, 4f))
    }

    override fun selectAudioTrack(trackId: String) {
        selectTrack(trackId, C.TRACK_TYPE_AUDIO)
    }

    override fun selectSubtitleTrack(trackId: String?) {
        if (released) return
        // Null turns subtitles off: it clears any text override and disables the text type.
        // onTracksChanged is sent at once rather than waiting for the player.
        if (trackId == null) {
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            listener?.onTracksChanged(snapshot())
            return
        }
        selectTrack(trackId, C.TRACK_TYPE_TEXT)
    }

    override fun snapshot(): CPPlayerSnapshot {
        return CPPlayerDiagnostics.snapshot(
            player = player,
            state = state,
            source = source,
            lastErrorCode = lastErrorCode,
            lastErrorMessage = lastErrorMessage,
            volume = requestedVolume,
            isMuted = muted
        )
    }

    /**
     * released is set first, so player callbacks raised during player.release are dropped.
     */
    @Synchronized
    override fun release() {
        if (released) return
        released = true
        firstFrameWindowUid = null
        stopProgress()
        // The view is detached before the player is released.
        view?.setPlayer(null)
        view = null
        listener = null
        player.release()
        state = CPPlayerState.IDLE
    }

    /**
     * Parses the id into a group index and a track index within player.currentTracks. Each check
     * that fails sends TRACK_SELECTION_FAILED without changing state. For example, track 1 of a
     * group holding one track fails the range check 0 until 1.
     */
    private fun selectTrack(trackId: String, trackType: Int) {
        if (released) return
        val parsed = CPPlayerTrackMapper.parseTrackId(trackId)
        if (parsed == null) {
            failTrackSelection("Invalid track id.")
            return
        }
        val group = player.currentTracks.groups.getOrNull(parsed.groupIndex)
        if (group == null) {
            failTrackSelection("Track group not available.")
            return
        }
        if (group.type != trackType || parsed.trackIndex !in 0 until group.length) {
            failTrackSelection("Track id does not match available tracks.")
            return
        }

        // Clears earlier overrides of this type and re-enables the type, undoing a prior subtitle
        // off. It then pins the chosen track.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(trackType)
            .setTrackTypeDisabled(trackType, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, parsed.trackIndex))
            .build()
        listener?.onTracksChanged(snapshot())
    }

    /**
     * The state is left unchanged; the error fields hold this message until the next load.
     */
    private fun failTrackSelection(message: String) {
        lastErrorCode = CPPlayerErrorCode.TRACK_SELECTION_FAILED
        lastErrorMessage = message
        listener?.onError(CPPlayerErrorCode.TRACK_SELECTION_FAILED, message, snapshot())
    }

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS for as long as progressRunning is true and the
     * engine is not released.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            if (released || !progressRunning) return
            listener?.onProgress(snapshot())
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private fun startProgress() {
        // The guard keeps only one chain of ticks posted, even if isPlaying turns true twice.
        if (progressRunning) return
        progressRunning = true
        progressHandler.post(progressTick)
    }

    private fun stopProgress() {
        progressRunning = false
        // Removing pending callbacks stops the chain right away instead of waiting for the next
        // tick to read the flag.
        progressHandler.removeCallbacks(progressTick)
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 1000L
    }
}
