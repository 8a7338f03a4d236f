/*
 * Drives CPPlayerController on its default Media3 engine under Robolectric, using a one-second WAV
 * written to a temp directory. A single listener, added at construction, turns every callback into
 * a string in events. Each test therefore checks the kind and order of callbacks and then reads
 * the controller's snapshot. runUntil advances the main looper in 10 ms steps until a condition
 * holds or its step limit runs out. It never fails by itself, so the tests assert afterwards.
 * Every test gets a fresh instance, controller and directory, and tearDown releases the controller
 * and deletes the directory.
 */
package com.jallatec.cpplayerkit

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.media3.ui.PlayerView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Media3PlaybackTest {
    private val dir = Files.createTempDirectory("m3").toFile()
    private val controller = CPPlayerController(RuntimeEnvironment.getApplication())
    private val events = mutableListOf<String>()
    /**
     * Keeps the state carried by the last onError snapshot, so missingFileFails checks the state
     * at the moment of failure rather than later.
     */
    private var errorState: CPPlayerState? = null

    init {
        controller.addListener(object : CPPlayerListener {
            override fun onReady(snapshot: CPPlayerSnapshot) { events += "ready" }
            override fun onStateChanged(snapshot: CPPlayerSnapshot) { events += snapshot.state.name }
            override fun onProgress(snapshot: CPPlayerSnapshot) {
                // Progress delivered off the main thread gets a different tag, so the exact-order
                // check in playsToTheEndWithEventsInOrder fails if progress ever arrives from
                // another thread.
                events += if (Looper.myLooper() == Looper.getMainLooper()) "progress" else "progress off main"
            }
            override fun onEnded(snapshot: CPPlayerSnapshot) { events += "ended" }
            override fun onError(errorCode: CPPlayerErrorCode, message: String?, snapshot: CPPlayerSnapshot?) {
                events += "error $errorCode"
                errorState = snapshot?.state
            }
        })
    }

    @After fun tearDown() { controller.release(); dir.deleteRecursively() }

    /** One second of 16-bit stereo PCM at 22050 Hz. */
    private fun wav(): String {
        // Audio byte count: 22050 frames × 2 channels × 2 bytes = 88200. That is one second, which
        // is where the 1000 ms duration asserted below comes from.
        val data = 22050 * 4
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // Standard little-endian RIFF/WAVE header with a 44-byte total size. The RIFF size 36 +
        // data counts everything after its own 8 bytes. The fields that follow are PCM, 2
        // channels, 22050 Hz, 88200 bytes per second, 4-byte frames and 16 bits per sample.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(2).putInt(22050).putInt(22050 * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(data)
        return Uri.fromFile(File(dir, "a.wav").apply { writeBytes(b.array()) }).toString()
    }

    /** Advances the clock; the short real sleep lets ExoPlayer's own threads load and render. */
    private fun runUntil(steps: Int = 1000, done: () -> Boolean) {
        var n = 0
        // n++ < steps caps the loop at steps passes of 10 ms of looper time each, so the default
        // of 1000 allows about ten simulated seconds.
        while (!done() && n++ < steps) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(2) }
    }

    private fun loadReady(uri: String = wav()) {
        controller.load(CPPlayerSource(uri))
        // Stops on ready or on any error, so missingFileFails can use it too.
        runUntil { "ready" in events || events.any { it.startsWith("error") } }
    }

    @Test fun playsToTheEndWithEventsInOrder() {
        loadReady()
        controller.play()
        runUntil { "ended" in events }
        // distinct() collapses repeated progress and state strings, leaving first appearances in
        // order. Buffering comes first, the ready callback comes before the READY state, then
        // PLAYING and progress, and the ended callback comes before the ENDED state.
        assertEquals(listOf("BUFFERING", "ready", "READY", "PLAYING", "progress", "ended", "ENDED"), events.distinct())
        val s = controller.snapshot()
        // A duration of 1000 ms follows from 88200 data bytes at 88200 bytes per second.
        assertEquals(listOf("android-media3", CPPlayerState.ENDED, 1000L), listOf(s.backend, s.state, s.durationMs))
        // Allows the final position to fall up to 10 ms short of the duration.
        assertTrue(s.positionMs >= 990)
        // Media3 reports the raw PCM as audio/raw, with channel count and sample rate taken from
        // the WAV header.
        assertEquals(listOf("audio/raw", 2, 22050), listOf(s.audioCodec, s.audioChannelCount, s.audioSampleRate))
    }

    @Test fun progressStopsAtTheEnd() {
        loadReady()
        // Seeking to 900 before play leaves about 100 ms to play, so the end comes quickly.
        controller.seekTo(900)
        controller.play()
        runUntil { "ended" in events }
        // Keeps idling for 150 steps, about 1.5 simulated seconds, after the end. ENDED must still
        // be last, so no progress may follow it.
        runUntil(150) { false }
        assertEquals("ENDED", events.last())
    }

    @Test fun pauseSeekSpeedVolumeAndMuteShowInSnapshot() {
        loadReady()
        controller.play()
        runUntil { "progress" in events }
        controller.pause()
        // Asserted straight after pause() with no idling, so the state change has to be visible at
        // once.
        assertEquals(CPPlayerState.PAUSED, controller.snapshot().state)
        controller.seekTo(500)
        controller.setPlaybackSpeed(2f)
        controller.setVolume(0.4f)
        controller.setMuted(true)
        // Fifty steps let the player apply the seek and the other settings before the snapshot is
        // read.
        runUntil(50) { false }
        val s = controller.snapshot()
        // Muting leaves the stored volume at 0.4; mute and volume are reported separately.
        assertEquals(listOf(false, 500L, 2f, 0.4f, true), listOf(s.isPlaying, s.positionMs, s.playbackSpeed, s.volume, s.isMuted))
    }

    @Test fun selectsAudioTrackByIdAndRejectsBadIds() {
        loadReady()
        // A full Media3 track id has three colon-separated parts, and the WAV's only audio track
        // is audio:0:0.
        controller.selectAudioTrack("audio:0:0")
        assertEquals("audio:0:0", controller.snapshot().currentAudioTrack?.id)
        assertTrue(events.none { it.startsWith("error") })
        controller.selectAudioTrack("audio:0")
        // Two failures follow: an id missing a part, and an audio id passed to subtitle selection.
        // Each one reports TRACK_SELECTION_FAILED through onError.
        controller.selectSubtitleTrack("audio:0:0")
        assertEquals(2, events.count { it == "error TRACK_SELECTION_FAILED" })
    }

    @Test fun blankUriFails() {
        // A blank URI fails inside load itself, with no looper idling, and leaves the controller
        // FAILED.
        controller.load(CPPlayerSource(" "))
        assertEquals(listOf("error SOURCE_INVALID", CPPlayerState.FAILED), listOf(events.last(), controller.snapshot().state))
    }

    @Test fun missingFileFails() {
        // loadReady returns on the first error, so no ready is awaited for the missing file.
        loadReady(Uri.fromFile(File(dir, "none.wav")).toString())
        assertTrue("error SOURCE_INVALID" in events)
        assertEquals(CPPlayerState.FAILED, errorState)
    }

    @Test fun releaseLeavesIdleUnavailableSnapshot() {
        loadReady()
        controller.release()
        // After release the snapshot equals a freshly constructed default CPPlayerSnapshot, so
        // nothing from the loaded file remains in it.
        assertEquals(CPPlayerSnapshot(), controller.snapshot())
    }

    @Test fun viewShowsMedia3PlayerViewOnceBound() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // setContentView attaches the view to the window, which isShown needs later.
        val view = CPPlayerView(activity).also(activity::setContentView)
        // The view has no child until a controller is bound; binding adds the Media3 PlayerView.
        assertEquals(0, view.childCount)
        view.bind(controller)
        val child = view.getChildAt(0) as PlayerView
        assertTrue(child.player != null && child.isShown)
    }
}
