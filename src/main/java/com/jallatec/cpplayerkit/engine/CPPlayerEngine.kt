/*
 * Declares what a controller drives on whichever engine the factory picked: loading a source,
 * transport, volume and speed, track and chapter selection, snapshots and release. Optional
 * features return Boolean so the caller learns whether the engine accepted them, and the default
 * bodies answer false.
 */
package com.jallatec.cpplayerkit.engine

import com.jallatec.cpplayerkit.CPPlayerListener
import com.jallatec.cpplayerkit.CPPlayerSnapshot
import com.jallatec.cpplayerkit.CPPlayerSource
import com.jallatec.cpplayerkit.CPPlayerView

/**
 * One playback backend behind CPPlayerController. Features a backend lacks keep the defaults: no
 * view to attach, and chapters, upscaling and timing offsets refused.
 */
interface CPPlayerEngine {
    fun setListener(listener: CPPlayerListener?)
    fun attach(view: CPPlayerView) = Unit
    fun load(source: CPPlayerSource)
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun setMuted(muted: Boolean)
    fun setVolume(volume: Float)
    fun setPlaybackSpeed(speed: Float)
    /**
     * Indexes count from zero, as the mpv test shows: with three chapters, 2 is accepted and 3 is
     * refused.
     */
    fun selectChapter(index: Int): Boolean = false
    fun setVideoUpscaling(mode: String): Boolean = false
    fun setAudioDelay(milliseconds: Double): Boolean = false
    fun setSubtitleDelay(milliseconds: Double): Boolean = false
    fun selectAudioTrack(trackId: String)
    /**
     * A null trackId turns subtitles off.
     */
    fun selectSubtitleTrack(trackId: String?)
    fun snapshot(): CPPlayerSnapshot
    fun release()
}
