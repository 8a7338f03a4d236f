/*
 * Implements CPPlayerEngine for a backend that cannot run. Every load before release sends the
 * fixed error code and message through onError, and snapshot returns a FAILED snapshot carrying
 * them. Playback, volume, speed and track calls do nothing. After release, load is ignored and the
 * snapshot keeps only the backend name.
 */
package com.jallatec.cpplayerkit.engine

import com.jallatec.cpplayerkit.CPPlayerErrorCode
import com.jallatec.cpplayerkit.CPPlayerListener
import com.jallatec.cpplayerkit.CPPlayerSnapshot
import com.jallatec.cpplayerkit.CPPlayerSource
import com.jallatec.cpplayerkit.CPPlayerState

internal class UnavailableCPPlayerEngine(
    private val errorCode: CPPlayerErrorCode = CPPlayerErrorCode.BACKEND_UNAVAILABLE,
    private val message: String = "CPPlayerKit Android libmpv backend is unavailable; native libmpv/JNI libraries are not packaged."
) : CPPlayerEngine {

    private var listener: CPPlayerListener? = null
    /**
     * Starts in FAILED, so a snapshot taken before any load already shows the error.
     */
    private var lastSnapshot: CPPlayerSnapshot = failedSnapshot()
    private var released = false

    override fun setListener(listener: CPPlayerListener?) {
        this.listener = listener
    }

    override fun load(source: CPPlayerSource) {
        if (released) return
        lastSnapshot = failedSnapshot()
        listener?.onError(errorCode, message, lastSnapshot)
    }

    override fun play() = Unit

    override fun pause() = Unit

    override fun stop() = Unit

    override fun seekTo(positionMs: Long) = Unit

    override fun setMuted(muted: Boolean) = Unit

    override fun setVolume(volume: Float) = Unit

    override fun setPlaybackSpeed(speed: Float) = Unit

    override fun selectAudioTrack(trackId: String) = Unit

    override fun selectSubtitleTrack(trackId: String?) = Unit

    override fun snapshot(): CPPlayerSnapshot = lastSnapshot

    override fun release() {
        released = true
        listener = null
        // Sets only the backend name, so the failed state and error fields are no longer reported
        // after release.
        lastSnapshot = CPPlayerSnapshot(backend = CPPlayerBackend.UNAVAILABLE.snapshotName)
    }

    private fun failedSnapshot(): CPPlayerSnapshot {
        return CPPlayerSnapshot(
            backend = CPPlayerBackend.UNAVAILABLE.snapshotName,
            state = CPPlayerState.FAILED,
            lastErrorCode = errorCode,
            lastErrorMessage = message
        )
    }
}
