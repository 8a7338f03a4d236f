/*
 * Runs CPPlayerController with the MPV preference against ShadowCPMpvLib, which each test resets
 * and then describes media for by URI: duration, size, tracks and chapters. The CPPlayerView bound
 * in setUp supplies a SurfaceView. start loads a source, waits until the engine has set sub-delay
 * on its mpv context, and only then fires surfaceCreated with a fake holder, because the engine
 * opens nothing before a surface arrives. The listener appends name and snapshot pairs to a
 * thread-safe list, since callbacks may come from libmpv's event thread while the test thread
 * reads. on waits for the first event with a given name prefix and returns its snapshot.
 */
package com.jallatec.cpplayerkit

import android.app.Application
import android.graphics.SurfaceTexture
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import com.jallatec.cpplayerkit.CPPlayerErrorCode.PLAYBACK_FAILED
import com.jallatec.cpplayerkit.engine.CPPlayerEnginePreference
import com.jallatec.cpplayerkit.mpv.CPMpvOptionMapper
import com.jallatec.cpplayerkit.mpv.ShadowCPMpvLib
import com.jallatec.cpplayerkit.mpv.ShadowCPMpvLib.Media
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSurfaceView

/** Idles the main looper (libmpv's events come from another thread) until [condition], at most 10 s. */
internal fun until(condition: () -> Boolean) {
    // Measured in wall-clock time, so the 10 s limit holds no matter how much looper time each
    // pass advances.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // Each pass moves the main looper on by 20 ms and then sleeps 2 ms of real time so other
        // threads can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowCPMpvLib::class])
class MpvEngineTest {
    private val movie = "file:///movie.mkv"
    /**
     * mpv numbers tracks per type, so video, audio and subtitle can all use id 1. The engine turns
     * them into ids such as mpv:audio:1.
     */
    private val tracks = listOf(
        mapOf("id" to 1, "type" to "video", "selected" to true),
        mapOf("id" to 1, "type" to "audio", "lang" to "en", "selected" to true),
        mapOf("id" to 2, "type" to "audio", "lang" to "de"),
        mapOf("id" to 1, "type" to "sub", "lang" to "en"),
    )
    private val context = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<Pair<String, CPPlayerSnapshot?>>()
    private lateinit var player: CPPlayerController
    private lateinit var view: CPPlayerView

    @Before fun setUp() {
        ShadowCPMpvLib.reset()
        // A duration of 5.0 seconds, which the ready snapshot reports as 5000 ms.
        ShadowCPMpvLib.describe(movie, Media(5.0, 1920, 1080, tracks, chapters = 3))
        player = CPPlayerController(context, CPPlayerEnginePreference.MPV)
        // Binding gives the view the SurfaceView child that start later takes from index 0.
        view = CPPlayerView(context).also { it.bind(player) }
        player.addListener(object : CPPlayerListener {
            override fun onReady(snapshot: CPPlayerSnapshot) { events += "ready" to snapshot }
            override fun onFirstFrame(snapshot: CPPlayerSnapshot) { events += "frame" to snapshot }
            override fun onProgress(snapshot: CPPlayerSnapshot) { events += "progress" to snapshot }
            override fun onEnded(snapshot: CPPlayerSnapshot) { events += "ended" to snapshot }
            override fun onError(errorCode: CPPlayerErrorCode, message: String?, snapshot: CPPlayerSnapshot?) {
                events += "error $errorCode $message" to snapshot
            }
        })
    }

    @After fun tearDown() = player.release()

    private fun on(name: String): CPPlayerSnapshot? {
        until { events.any { it.first.startsWith(name) } }
        // Takes the first match, so a later event with the same prefix never changes the result.
        // Tests that need the second ready count events instead, as newerLoadSupersedesOlder does.
        return events.first { it.first.startsWith(name) }.second
    }

    /** Loads, waits until the engine made its mpv context (it applies the delays last), then fires the surface. */
    private fun start(source: CPPlayerSource, beforeSurface: () -> Unit = {}) {
        player.load(source)
        until { ShadowCPMpvLib.property("sub-delay") != null }
        beforeSurface()
        val surface = Surface(SurfaceTexture(0))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface }
        // Runs every surfaceCreated callback registered on the SurfaceView's holder; this is the
        // only point at which the engine gets a surface.
        shadowOf(view.getChildAt(0) as SurfaceView).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /**
     * Returns the ready snapshot, and `!!` fails the test if it came with none.
     */
    private fun open() = start(CPPlayerSource(movie)).let { on("ready")!! }

    @Test fun loadWaitsForSurfaceThenIsReadyWithFirstFrame() {
        // The lambda runs before the surface is fired, so opened() must still be empty at that
        // point: load waits for the surface.
        start(CPPlayerSource(movie)) { assertTrue(ShadowCPMpvLib.opened().isEmpty()) }
        val ready = on("ready")!!
        // Ready arrives paused because play() has not been called.
        assertEquals(CPPlayerState.PAUSED, ready.state)
        assertEquals(5000L, ready.durationMs)
        // The first-frame snapshot carries the width of 1920 described for the movie.
        assertEquals(1920, on("frame")!!.videoWidth)
        assertEquals("android-mpv", ready.backend)
    }

    @Test fun playReportsProgress() {
        open()
        player.play()
        val progress = on("progress")!!
        assertEquals(CPPlayerState.PLAYING, progress.state)
        // By the first progress callback the position has already moved past zero.
        assertTrue(progress.positionMs > 0)
    }

    @Test fun pauseHoldsPositionAndSeekMoves() {
        open()
        player.play()
        until { player.snapshot().positionMs >= 500 }
        player.pause()
        val held = player.snapshot().positionMs
        // A whole simulated second passes while paused, and the position must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(held, player.snapshot().positionMs)
        assertEquals(CPPlayerState.PAUSED, player.snapshot().state)
        player.seekTo(3_000)
        // seekTo shows in the snapshot at once, with no idling.
        assertEquals(3_000L, player.snapshot().positionMs)
    }

    @Test fun selectsAudioAndSubtitleTracks() {
        // Only the audio tracks appear here, in id order, each with the mpv:audio: prefix.
        assertEquals(listOf("mpv:audio:1", "mpv:audio:2"), open().availableAudioTracks.map { it.id })
        player.selectAudioTrack("mpv:audio:2")
        // Selecting mpv:audio:2 sets mpv's aid property to the bare id, as the string 2.
        assertEquals("2", ShadowCPMpvLib.property("aid"))
        assertEquals("mpv:audio:2", player.snapshot().currentAudioTrack?.id)
        player.selectSubtitleTrack("mpv:subtitle:1")
        assertEquals("mpv:subtitle:1", player.snapshot().currentSubtitleTrack?.id)
        player.selectSubtitleTrack(null)
        // A null selection sets sid to no, mpv's value for no subtitle track.
        assertEquals("no", ShadowCPMpvLib.property("sid"))
        assertNull(player.snapshot().currentSubtitleTrack)
    }

    @Test fun selectsChapterInsideTheListOnly() {
        assertEquals(3, open().chapterCount)
        // With three chapters, 2 is the last valid index. 3 is refused and currentChapter stays at
        // 2.
        assertTrue(player.selectChapter(2))
        assertEquals(2, player.snapshot().currentChapter)
        assertFalse(player.selectChapter(3))
        assertEquals(2, player.snapshot().currentChapter)
    }

    @Test fun setsDelaysInSecondsAndUpscaling() {
        open()
        // Delays are given in milliseconds and reach mpv in seconds: −120 ms becomes −0.12, and
        // 250 ms becomes 0.25.
        assertTrue(player.setAudioDelay(-120.0))
        assertTrue(player.setSubtitleDelay(250.0))
        // The mode name is matched regardless of case and stored lowercased. High-Quality sets
        // scale and cscale to ewa_lanczossharp and dscale to mitchell.
        assertTrue(player.setVideoUpscaling("High-Quality"))
        assertEquals(-0.12, ShadowCPMpvLib.property("audio-delay"))
        assertEquals(0.25, ShadowCPMpvLib.property("sub-delay"))
        assertEquals(listOf("ewa_lanczossharp", "ewa_lanczossharp", "mitchell"),
            listOf("scale", "cscale", "dscale").map(ShadowCPMpvLib::property))
        assertEquals("high-quality", player.snapshot().videoUpscaling)
        // The snapshot keeps the delay in milliseconds, the unit it was given in.
        assertEquals(-120.0, player.snapshot().audioDelayMs, 0.0)
    }

    @Test fun volumeAndMuteSetBeforeTheContextReachIt() {
        // These are set before any load, when no mpv context exists yet. The engine has to keep
        // them and apply them once the context is made.
        player.setVolume(0.5f)
        player.setMuted(true)
        open()
        // A volume of 0.5 reaches mpv as 50.0 on its 0 to 100 scale.
        assertEquals(50.0, ShadowCPMpvLib.property("volume"))
        assertEquals(true, ShadowCPMpvLib.property("mute"))
    }

    @Test fun stopClosesTheFileWithoutEnding() {
        open()
        player.play()
        player.stop()
        // stop closes the file, so mpv's path property is gone.
        assertNull(ShadowCPMpvLib.property("path"))
        // Nothing is loaded after stop, so six simulated seconds, past the five-second movie, must
        // bring neither ended nor an error, and the state stays IDLE.
        player.play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // A short real sleep lets anything late from libmpv's event thread arrive before the
        // checks.
        Thread.sleep(100)
        assertEquals(CPPlayerState.IDLE, player.snapshot().state)
        assertTrue(events.none { it.first == "ended" || it.first.startsWith("error") })
    }

    @Test fun endOfFileReportsEnded() {
        open()
        player.play()
        assertEquals(CPPlayerState.ENDED, on("ended")!!.state)
    }

    @Test fun unknownUriFailsWithMappedCode() {
        start(CPPlayerSource("file:///missing.mkv"))
        assertEquals(CPPlayerState.FAILED, on("error $PLAYBACK_FAILED loading failed")!!.state)
    }

    @Test fun newerLoadSupersedesOlder() {
        ShadowCPMpvLib.describe("file:///b.mkv", Media(2.0))
        // The second load comes before any surface exists, so only b.mkv is ever opened, and its
        // two-second duration is what ready reports.
        start(CPPlayerSource(movie)) { player.load(CPPlayerSource("file:///b.mkv")) }
        assertEquals(2000L, on("ready")!!.durationMs)
        assertEquals(listOf("file:///b.mkv"), ShadowCPMpvLib.opened())
        // Loading again while a file is open replaces it. This brings a second ready with 5000 ms
        // and the path switched back to the movie.
        player.load(CPPlayerSource(movie))
        until { events.count { it.first == "ready" } == 2 }
        assertEquals(5000L, events.last { it.first == "ready" }.second!!.durationMs)
        assertEquals(movie, ShadowCPMpvLib.property("path"))
    }

    @Test fun releaseDestroysTheContext() {
        open()
        player.release()
        // Passes once the context is gone; until fails the test if that has not happened within 10
        // s.
        until { !ShadowCPMpvLib.hasContext }
    }

    @Test fun setsSourceOptions() {
        val source = CPPlayerSource(movie, headers = mapOf("x-api-key" to "k"), userAgent = "CPTest/1",
            startPositionMs = 1_500, metadata = mapOf("mpv.hwdec" to "mediacodec-copy"))
        start(source)
        // The start position of 1500 is the position reported at ready.
        assertEquals(1_500L, on("ready")!!.positionMs)
        assertEquals("CPTest/1", ShadowCPMpvLib.option("user-agent"))
        // Headers go out as Name: value lines ending in CRLF, with each word of the name
        // capitalised: x-api-key becomes X-Api-Key.
        assertEquals("X-Api-Key: k\r\n", ShadowCPMpvLib.option("http-header-fields"))
        assertEquals("mediacodec-copy", ShadowCPMpvLib.option("hwdec"))
        // A source that is not live gets an empty stream-lavf-o, so no reconnect options are set.
        assertEquals("", ShadowCPMpvLib.option("stream-lavf-o"))
        val userAgentHeader = CPPlayerSource(movie, headers = mapOf("User-Agent" to "CPHeader/2"))
        // A User-Agent header with no userAgent field still becomes the user-agent option; this is
        // checked on the mapper directly.
        assertEquals("CPHeader/2", CPMpvOptionMapper.map(userAgentHeader).options["user-agent"])
    }

    @Test fun liveSourceReconnectsAndItsEndFails() {
        val live = "https://live.example/stream.m3u8"
        ShadowCPMpvLib.describe(live, Media(1.0))
        start(CPPlayerSource(live, isLive = true, startPositionMs = 1_500))
        // Live sources ignore startPositionMs, so ready reports 0 although 1500 was asked for.
        assertEquals(0L, on("ready")!!.positionMs)
        // Live sources get libavformat reconnect options and a network-timeout of 10.
        assertTrue(ShadowCPMpvLib.option("stream-lavf-o")!!.contains("reconnect=1"))
        assertEquals("10", ShadowCPMpvLib.option("network-timeout"))
        player.play()
        // The media ends after one second, and for a live source that end is reported as a
        // PLAYBACK_FAILED error, not through onEnded.
        assertEquals(CPPlayerState.FAILED, on("error $PLAYBACK_FAILED Live stream")!!.state)
    }

    // Audio focus: the engine's own request, seen through Robolectric's ShadowAudioManager.
    private val audio = context.getSystemService(AudioManager::class.java)!!
    /**
     * The test's own request, used only to abandon. It moves lastAbandonedAudioFocusRequest away
     * from the engine's request, so the wait below sees a fresh abandon.
     */
    private val marker = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()

    private fun abandonsFocusOn(action: () -> Unit) {
        player.play()
        // The request the engine made when play ran, as the shadow recorded it.
        val request = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        audio.abandonAudioFocusRequest(marker)
        action()
        // Compared by identity, so the abandon must use the engine's own request object.
        until { shadowOf(audio).lastAbandonedAudioFocusRequest === request }
    }

    @Test fun focusRequestedOnPlayAndAbandonedOnPauseStopEnd() {
        open()
        abandonsFocusOn { player.pause() }
        abandonsFocusOn { player.stop() }
        // With an empty action, the abandon has to come from the movie reaching its end by itself,
        // which the ended check then confirms.
        player.load(CPPlayerSource(movie))
        abandonsFocusOn { }
        assertEquals(CPPlayerState.ENDED, on("ended")!!.state)
    }

    @Test fun focusAbandonedOnFailure() {
        // play runs before any source is loaded, and the test still expects a recorded focus
        // request. The failing load of a missing file must then give focus back.
        abandonsFocusOn { start(CPPlayerSource("file:///missing.mkv")) }
    }

    @Test fun focusLossPauses() {
        open()
        player.play()
        // Calls the engine's focus listener directly with a permanent loss, as the system would.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        // The pause shows at once, both in the snapshot and in mpv's pause property.
        assertEquals(CPPlayerState.PAUSED, player.snapshot().state)
        assertEquals(true, ShadowCPMpvLib.property("pause"))
    }
}
