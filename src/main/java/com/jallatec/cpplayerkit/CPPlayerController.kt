/*
 * Wraps one playback engine behind a facade that outlives it: the secondary constructor asks
 * CPPlayerEngineFactory for an engine built on the application context, and init installs a single
 * forwarding listener that fans every engine event out to the registered listeners. Commands pass
 * straight to the engine, some after clamping or sanitising their arguments. After release() every
 * command is ignored, the methods that return Boolean return false, and snapshot() returns a
 * placeholder, so callers need no release checks of their own.
 */
package com.jallatec.cpplayerkit

import android.content.Context
import com.jallatec.cpplayerkit.engine.CPPlayerBackend
import com.jallatec.cpplayerkit.engine.CPPlayerEngine
import com.jallatec.cpplayerkit.engine.CPPlayerEngineFactory
import com.jallatec.cpplayerkit.engine.CPPlayerEnginePreference
import java.util.concurrent.CopyOnWriteArraySet

class CPPlayerController(
    private val engine: CPPlayerEngine
) {
    constructor(
        context: Context,
        enginePreference: CPPlayerEnginePreference = CPPlayerEnginePreference.AUTO
    ) : this(CPPlayerEngineFactory.create(context.applicationContext, enginePreference))

    /**
     * A copy-on-write set lets listeners be added or removed while an event is being delivered,
     * because iteration runs over a stable copy; adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<CPPlayerListener>()

    /**
     * Volatile so that a release made on one thread is seen by the unsynchronised guards in
     * commands called from other threads.
     */
    @Volatile
    private var released = false

    init {
        // Engine events reach outside listeners only through this object; onReady and onEnded also
        // emit onStateChanged afterwards, so a listener that only tracks state still sees those
        // transitions.
        engine.setListener(object : CPPlayerListener {
            override fun onReady(snapshot: CPPlayerSnapshot) {
                notifyListeners { onReady(snapshot) }
                notifyListeners { onStateChanged(snapshot) }
            }

            override fun onFirstFrame(snapshot: CPPlayerSnapshot) {
                notifyListeners { onFirstFrame(snapshot) }
            }

            override fun onStateChanged(snapshot: CPPlayerSnapshot) {
                notifyListeners { onStateChanged(snapshot) }
            }

            override fun onProgress(snapshot: CPPlayerSnapshot) {
                notifyListeners { onProgress(snapshot) }
            }

            override fun onTracksChanged(snapshot: CPPlayerSnapshot) {
                notifyListeners { onTracksChanged(snapshot) }
            }

            override fun onError(errorCode: CPPlayerErrorCode, message: String?, snapshot: CPPlayerSnapshot?) {
                notifyListeners { onError(errorCode, message, snapshot) }
            }

            override fun onEnded(snapshot: CPPlayerSnapshot) {
                notifyListeners { onEnded(snapshot) }
                notifyListeners { onStateChanged(snapshot) }
            }
        })
    }

    fun addListener(listener: CPPlayerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: CPPlayerListener) {
        listeners.remove(listener)
    }

    fun attach(view: CPPlayerView) {
        if (released) return
        engine.attach(view)
    }

    fun load(source: CPPlayerSource) {
        if (released) return
        engine.load(source)
    }

    fun play() {
        if (released) return
        engine.play()
    }

    fun pause() {
        if (released) return
        engine.pause()
    }

    fun stop() {
        if (released) return
        engine.stop()
    }

    fun seekTo(positionMs: Long) {
        if (released) return
        // Negative positions are clamped to the start, so seekTo(-500) seeks to 0.
        engine.seekTo(positionMs.coerceAtLeast(0L))
    }

    fun setMuted(muted: Boolean) {
        if (released) return
        engine.setMuted(muted)
    }

    fun setVolume(volume: Float) {
        if (released) return
        // Volume is kept within 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        engine.setVolume(volume.coerceIn(0f, 1f))
    }

    fun setPlaybackSpeed(speed: Float) {
        if (released) return
        // Speed is clamped to 0.25..4, so 8.0 plays at 4.0 and 0.1 at 0.25.
        engine.setPlaybackSpeed(speed.coerceIn(0.25f, 4f))
    }

    fun selectChapter(index: Int): Boolean {
        // A negative index is rejected here and returns false without reaching the engine.
        if (released || index < 0) return false
        return engine.selectChapter(index)
    }

    fun setVideoUpscaling(mode: String): Boolean {
        if (released) return false
        return engine.setVideoUpscaling(mode)
    }

    fun setAudioDelay(milliseconds: Double): Boolean {
        if (released) return false
        // NaN or an infinite delay is replaced by 0.0, so a bad value resets the delay instead of
        // being passed on.
        return engine.setAudioDelay(if (milliseconds.isFinite()) milliseconds else 0.0)
    }

    fun setSubtitleDelay(milliseconds: Double): Boolean {
        if (released) return false
        return engine.setSubtitleDelay(if (milliseconds.isFinite()) milliseconds else 0.0)
    }

    fun selectAudioTrack(trackId: String) {
        if (released) return
        engine.selectAudioTrack(trackId)
    }

    fun selectSubtitleTrack(trackId: String?) {
        if (released) return
        engine.selectSubtitleTrack(trackId)
    }

    fun snapshot(): CPPlayerSnapshot {
        // After release, a fresh idle snapshot marked with the unavailable backend is built, so
        // the released engine is never queried.
        if (released) return CPPlayerSnapshot(backend = CPPlayerBackend.UNAVAILABLE.snapshotName, state = CPPlayerState.IDLE)
        return engine.snapshot()
    }

    /**
     * Synchronized so two concurrent calls cannot both pass the check and release the engine
     * twice; clearing the listeners afterwards stops any later engine event from reaching callers.
     */
    @Synchronized
    fun release() {
        if (released) return
        released = true
        engine.release()
        listeners.clear()
    }

    /**
     * Runs the block with each listener as its receiver, in the set's iteration order.
     */
    private fun notifyListeners(block: CPPlayerListener.() -> Unit) {
        listeners.forEach { it.block() }
    }
}
