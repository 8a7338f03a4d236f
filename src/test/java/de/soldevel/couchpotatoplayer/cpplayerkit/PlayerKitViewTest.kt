/*
 * Tests the player view against the ShadowCPMpvLib shadow, which records libmpv properties,
 * options and opened paths and plays media described to it. The js field resets the shadow and
 * describes the movie before the activity is built. open creates a view, waits for setup, hands
 * the SurfaceView a surface and waits for VideoLoad. libmpv's callbacks arrive on another thread,
 * so assertions wait with until instead of idling the looper. After each test, teardownAll runs
 * and the test waits until no libmpv context remains, so the next test starts from a fresh shadow.
 */
package de.soldevel.couchpotatoplayer.cpplayerkit

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.ViewGroup
import com.facebook.react.bridge.ReactContext
import com.jallatec.cpplayerkit.mpv.ShadowCPMpvLib
import com.jallatec.cpplayerkit.until
import com.jallatec.cpplayerkit.mpv.ShadowCPMpvLib.Media
import de.soldevel.couchpotatoplayer.MainActivity
import de.soldevel.couchpotatoplayer.MainApplication
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSurfaceView

/** JS's part for the player view and chapter selection on a device with libmpv. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCPMpvLib::class])
class PlayerKitViewTest {
    private val movie = "file:///movie.mkv"
    /**
     * Resetting first clears properties, options and descriptions left by an earlier test; the
     * description must exist before the view opens the movie.
     */
    private val js = ShadowCPMpvLib.reset().let {
        val tracks = listOf("video" to 1, "audio" to 1, "audio" to 2, "sub" to 1, "sub" to 2)
        // The movie is 3.0 seconds at 1920x1080, with one video, two audio and two subtitle
        // tracks, each keyed by its native id.
        ShadowCPMpvLib.describe(movie, Media(3.0, 1920, 1080, tracks.map { mapOf("type" to it.first, "id" to it.second) }, 3))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide
    }

    @After fun end() {
        CPPlayerKitController.teardownAll()
        until { !ShadowCPMpvLib.hasContext }
    }

    /**
     * Keeps only events for this view whose name is "onCPPlayerKit" plus the given suffix, as
     * HashMaps.
     */
    private fun events(tag: Int, name: String) =
        js.viewEvents.filter { it.tag == tag && it.name == "onCPPlayerKit$name" }.map { it.payload!!.toHashMap() }

    private fun p(name: String) = ShadowCPMpvLib.property(name)

    /** Renders the view, gives it a surface once libmpv is set up, returns when it loaded. */
    private fun open(vararg props: Pair<String, Any?>): Int {
        val tag = js.createView("CPPlayerKitView", props.toMap())
        // The test treats a non-null sub-delay as the sign that initial properties were applied.
        until { p("sub-delay") != null }
        val surface = Surface(SurfaceTexture(0))
        // The SurfaceView is the first child of the view's first child.
        val mpv = ((js.view(tag) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)
        // Every registered callback gets surfaceCreated with a holder whose getSurface returns a
        // real Surface over a SurfaceTexture.
        shadowOf(mpv as SurfaceView).fakeSurfaceHolder.callbacks.forEach {
            it.surfaceCreated(object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface })
        }
        until { events(tag, "VideoLoad").isNotEmpty() }
        return tag
    }

    @Test
    fun playsADescribedSourceThroughItsEvents() {
        assertEquals(true, js.viewConstants("CPPlayerKitView")["mpvAvailable"])
        val tag = open("streamUrl" to movie)
        until { events(tag, "StateChanged").any { it["playbackState"] == "ended" } }
        // Times are reported in milliseconds: the 3.0 second movie ends at 3000.0 for both current
        // time and duration.
        assertEquals(mapOf("currentTime" to 3000.0, "duration" to 3000.0), events(tag, "Progress").last())
        assertEquals(setOf("android-mpv"), events(tag, "StateChanged").map { it["backend"] }.toSet())
        val tracks = events(tag, "TracksChanged").last()
        // Ids arrive as doubles through the bridge map; the video track is in neither list,
        // leaving audio 1, 2 and subtitles 1, 2.
        assertEquals(listOf(1.0, 2.0, 1.0, 2.0), listOf("audioTracks", "textTracks").flatMap { k -> (tracks[k] as List<*>).map { (it as Map<*, *>)["id"] } })

        ShadowCPMpvLib.describe("file:///clip.mkv", Media(1.0, 1280, 720))
        // A new streamUrl on the same view loads the second media, giving a second FirstFrame and
        // a VideoLoad with width 1280.
        js.updateView(tag, mapOf("streamUrl" to "file:///clip.mkv"))
        until { events(tag, "FirstFrame").size == 2 }
        assertEquals(listOf(1920.0, 1280.0), events(tag, "VideoLoad").map { it["width"] })
    }

    @Test
    fun pauseSeekAndStopTokenReachLibmpv() {
        // seekPosition is in milliseconds, so 1000 becomes a time-pos of 1.0 seconds.
        val tag = open("streamUrl" to movie, "paused" to true, "seekPosition" to 1000)
        assertEquals(true to 1.0, p("pause") to p("time-pos"))
        js.updateView(tag, mapOf("seekPosition" to 2000))
        assertEquals(2.0, p("time-pos"))
        js.updateView(tag, mapOf("paused" to false))
        assertEquals(false, p("pause"))
        // A new stop token unloads the file, so path reads null and the state goes idle.
        js.updateView(tag, mapOf("stopPlaybackToken" to 1))
        assertNull(p("path"))
        assertEquals("idle", events(tag, "StateChanged").last()["playbackState"])
        // A later update, even with no props, opens the same stream again, so it appears twice
        // among the opened paths.
        js.updateView(tag, emptyMap())
        until { ShadowCPMpvLib.opened() == listOf(movie, movie) }
    }

    @Test
    fun rateDelaysUpscalingAndHardwareDecodingAreClampedAndApplied() {
        // hardwareAcceleration false sets hwdec to "no"; playbackRate 8 is clamped to a speed of
        // 4.0.
        val tag = open("streamUrl" to movie, "hardwareAcceleration" to false, "playbackRate" to 8)
        assertEquals("no", ShadowCPMpvLib.option("hwdec"))
        // Delays become seconds clamped to plus or minus 5: 7000 becomes 5.0 and -6000 becomes
        // -5.0. "high-quality" maps to the ewa_lanczossharp scaler.
        js.updateView(tag, mapOf("audioDelayMs" to 7000, "subtitleDelayMs" to -6000, "videoUpscaling" to "high-quality"))
        assertEquals(listOf(4.0, 5.0, -5.0, "ewa_lanczossharp"), listOf("speed", "audio-delay", "sub-delay", "scale").map(::p))
        // Both are options, not properties, so they apply only after the stream is reopened; the
        // test waits for a second open.
        js.updateView(tag, mapOf("hardwareAcceleration" to true, "userAgent" to "CPTest/1"))
        until { ShadowCPMpvLib.opened().size == 2 }
        assertEquals(listOf("mediacodec,mediacodec-copy", "CPTest/1"), listOf("hwdec", "user-agent").map(ShadowCPMpvLib::option))
    }

    @Test
    fun tracksAreSelectedByNativeIdAndANullTextTrackTurnsSubtitlesOff() {
        val tag = open("streamUrl" to movie, "selectedAudioTrackId" to 2, "selectedTextTrackId" to 1)
        // Track ids are passed to libmpv as strings in aid and sid.
        until { p("aid") == "2" && p("sid") == "1" }
        Thread.sleep(300) // libmpv's callbacks reach the view on its own thread: let them land
        // A null text track sets sid to "no", which turns subtitles off.
        js.updateView(tag, mapOf("selectedTextTrackId" to null, "selectedAudioTrackId" to 1))
        assertEquals("1" to "no", p("aid") to p("sid"))
    }

    @Test
    fun selectsAWholeChapterInRangeThroughTheActiveView() {
        open("streamUrl" to movie, "paused" to true)
        // Only whole chapter numbers in range are accepted: 2.5 is fractional, -1 is below zero,
        // and 3 is out of range for this movie.
        val answers = listOf(2.5, -1.0, 3.0, 2.0).map { js.call("CPPlayerKitBridge", "selectCPPlayerKitChapter", it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false, false, true), answers.map { it.value })
        assertEquals("2", p("chapter"))
    }

    @Test
    fun aClickIsASurfaceTapAndDroppingTheViewTearsItDown() {
        val tag = open("streamUrl" to movie)
        // A click on the view counts as one surface tap.
        js.view(tag).performClick()
        assertEquals(1, events(tag, "SurfaceTap").size)
        // Dropping the view clears the active controller at once, and libmpv's context is released
        // soon after.
        js.dropView(tag)
        assertNull(CPPlayerKitController.active())
        until { !ShadowCPMpvLib.hasContext }
        val count = js.viewEvents.size
        // Idling a second and sleeping lets any late callbacks land; the event count must not
        // grow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(100)
        assertEquals(count, js.viewEvents.size)
    }
}
