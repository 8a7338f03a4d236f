/*
 * Tests the player-kit bridge module and its view in a build without libmpv, and the
 * picture-in-picture flow. The PipParams shadow records the requested aspect ratio in the
 * companion's aspect field before delegating, and tests read it afterwards. call runs a bridge
 * method, idles the main looper so work queued there runs, requires the promise to have settled,
 * and turns a map result into a HashMap. teardownAll after every test drops the controller state
 * that tests would otherwise share.
 */
package de.soldevel.couchpotatoplayer.cpplayerkit

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.JsPromise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.jallatec.cpplayerkit.CPPlayerPictureInPictureHost
import com.jallatec.cpplayerkit.CPPlayerView
import de.soldevel.couchpotatoplayer.MainActivity
import de.soldevel.couchpotatoplayer.MainApplication
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** JS's part: the bridge, picture in picture, the view without libmpv. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerKitBridgeTest.PipParams::class])
class PlayerKitBridgeTest {
    /** Robolectric's activity, keeping the aspect ratio asked for. */
    @Implements(Activity::class)
    class PipParams : ShadowActivity() {
        @Implementation
        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            aspect = params.aspectRatio
            return super.enterPictureInPictureMode(params)
        }
    }

    /**
     * Static, so it outlives one test; each test that reads it first calls
     * startCPPlayerKitPictureInPicture, which sets it.
     */
    companion object { var aspect: Rational? = null }

    /**
     * The controller is kept, not just the activity, so a test can later pause, stop and destroy
     * it.
     */
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = app.get()
    private val js = ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide

    @After fun end() = CPPlayerKitController.teardownAll()

    private fun call(method: String, vararg args: Any?): Any? {
        val promise = js.call("CPPlayerKitBridge", method, *args)
        // Without idling, work queued on the main looper stays pending and the settled check
        // fails.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(promise.settled)
        // A map becomes a HashMap; any other value, such as a String or Boolean, is returned as it
        // is.
        return promise.value.let { (it as? ReadableMap)?.toHashMap() ?: it }
    }

    private fun result(method: String, vararg args: Any?) = call(method, *args) as Map<*, *>

    /**
     * createView returns a tag; js.view resolves it to the native view.
     */
    private fun view(props: Map<String, Any?> = emptyMap()) = js.view(js.createView("CPPlayerKitView", props)) as ViewGroup

    /**
     * Sets whether the package manager reports picture-in-picture support.
     */
    private fun pip(feature: Boolean) = shadowOf(activity.packageManager).setSystemFeature(FEATURE_PICTURE_IN_PICTURE, feature)

    @Test
    fun withoutLibmpvTheViewReportsTheUnavailableBackend() {
        assertEquals(false, js.viewConstants("CPPlayerKitView")["mpvAvailable"])
        view(mapOf("streamUrl" to "https://media.example/a.mkv"))
        // Payloads must be non-null; both events come from creating the view with a stream.
        val events = js.viewEvents.map { it.name to it.payload!!.toHashMap() }
        assertEquals(listOf("onCPPlayerKitVideoError", "onCPPlayerKitStateChanged"), events.map { it.first })
        assertEquals(
            "CPPlayerKit Android libmpv backend is unavailable; native libmpv/JNI libraries are not packaged.",
            events[0].second["error"],
        )
        assertEquals("unavailable" to "failed", events[1].second.let { it["backend"] to it["playbackState"] })
    }

    @Test
    fun stateFollowsTheActiveViewUntilTeardown() {
        fun state() = result("getCPPlayerKitState").let { it["playbackState"] to it["backend"] }
        // With no view yet the state is idle and has no backend.
        assertEquals("idle" to null, state())
        val tag = view().id
        // Creating a view makes it the active one, whose missing backend reports failed.
        assertEquals("failed" to "unavailable", state())
        // React Native calls the module on a thread of its own; the teardown waits for the UI thread.
        var teardown: JsPromise? = null
        // The call is made on a separate thread that is joined, so it does not run on the main
        // looper.
        Thread { teardown = js.call("CPPlayerKitBridge", "teardownCPPlayerKit") }.apply { start(); join() }
        // The controller is still active after the join because teardown finishes only once the
        // main looper runs.
        assertNotNull(CPPlayerKitController.active())
        shadowOf(Looper.getMainLooper()).idle()
        // Idling lets the teardown run and resolve the promise with its reason.
        assertEquals("cpplayerkit-teardown-android", (teardown!!.value as ReadableMap).toHashMap()["reason"])
        assertEquals("idle" to null, state())
        // Expects no view events recorded after the torn-down view gets a new streamUrl.
        js.updateView(tag, mapOf("streamUrl" to "https://media.example/a.mkv"))
        assertTrue(js.viewEvents.isEmpty())
    }

    @Test
    fun givesItsFixedAnswers() {
        // These values are fixed: PiP mode "product" with preview off, AirPlay refused with its
        // iOS reason and ready false, orientation and surface refresh always true.
        assertEquals("product", call("getCPPlayerKitPiPMode"))
        assertEquals(false, call("isCPPlayerKitPiPPreviewEnabled"))
        val airPlay = result("setCPPlayerKitAirPlayEnabled", true)
        assertEquals("cpplayerkit-airplay-ios-required" to false, airPlay["reason"] to airPlay["ready"])
        assertEquals(true, call("requestCPPlayerKitInterfaceOrientation", "landscape"))
        assertEquals(true, call("refreshCPPlayerKitPlaybackSurfaces"))
    }

    @Test
    fun pictureInPictureShowsThePlayerInAnOverlayAndPutsItBack() {
        pip(true)
        val container = view()
        val player = container.getChildAt(0)
        // A 4:3 request puts the activity in picture in picture with exactly that ratio.
        val entered = result("startCPPlayerKitPictureInPicture", mapOf("aspectRatioWidth" to 4, "aspectRatioHeight" to 3))
        assertEquals("active" to true, entered["pictureInPictureState"] to entered["pictureInPictureActive"])
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(4, 3), aspect)

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = content.getChildAt(0)
        // The mode change is delivered by hand; it moves the player into an overlay.
        activity.onPictureInPictureModeChanged(true, Configuration())
        // The player's new parent is the overlay, a black full-size container added to
        // android.R.id.content, while the app's root view is hidden.
        val overlay = player.parent as ViewGroup
        assertSame(content, overlay.parent)
        assertEquals(Color.BLACK, (overlay.background as ColorDrawable).color)
        assertEquals(-1 to -1, overlay.layoutParams.let { it.width to it.height }) // MATCH_PARENT
        assertEquals(View.GONE, root.visibility)

        // Leaving the mode puts the player back at index 0 of its container, removes the overlay
        // so only the root remains, and shows the root again.
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(0, container.indexOfChild(player))
        assertEquals(listOf(root), (0 until content.childCount).map(content::getChildAt))
        assertEquals(View.VISIBLE, root.visibility)

        // Stop reports stopped and starts MainActivity with SINGLE_TOP and REORDER_TO_FRONT, which
        // brings the existing activity forward instead of making a new one.
        val stopped = result("stopCPPlayerKitPictureInPicture")
        assertEquals("stopped" to false, stopped["pictureInPictureState"] to stopped["pictureInPictureActive"])
        val front = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.flags)
    }

    @Test
    fun pictureInPictureKeepsAWideRatioWithinWhatAndroidAllows() {
        pip(true)
        view()
        // 32:9 is about 3.56, so it is clamped to 239:100, the 2.39 maximum Android accepts for
        // picture-in-picture params.
        result("startCPPlayerKitPictureInPicture", mapOf("aspectRatioWidth" to 32, "aspectRatioHeight" to 9))
        assertEquals(Rational(239, 100), aspect)
    }

    @Test
    fun pictureInPictureShowsAPlayerPlacedStraightInTheContent() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // A player placed straight in content, with no React container around it.
        val player = CPPlayerView(activity).also(content::addView)
        val host = CPPlayerPictureInPictureHost()
        // present keeps that player visible and hides the content's first child, the app root;
        // restore leaves it in content.
        assertTrue(host.present(activity, player))
        assertEquals(View.VISIBLE to View.GONE, player.visibility to content.getChildAt(0).visibility)
        host.restore()
        assertSame(content, player.parent)
    }

    @Test
    fun pictureInPictureIsRefusedWithoutTheFeatureAViewOrAnActivity() {
        pip(true)
        // With the feature on but no view created, start is refused for lack of a player.
        assertEquals("cpplayerkit-pip-player-required", result("startCPPlayerKitPictureInPicture", null)["reason"])
        pip(false)
        val container = view()
        // Without the feature, start fails with ready false and a reason string, and the activity
        // never enters the mode.
        val refused = result("startCPPlayerKitPictureInPicture", null)
        assertEquals("failed" to false, refused["pictureInPictureState"] to refused["ready"])
        assertEquals("Device does not report Picture in Picture support.", refused["pictureInPictureFailureReason"])
        assertFalse(activity.isInPictureInPictureMode)
        // A mode change that no start preceded does not move the player, so the container keeps
        // its single child.
        activity.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(1, container.childCount)

        // After destroy, start still reports that the player is missing and stop reports that the
        // activity is missing.
        app.pause().stop().destroy()
        assertEquals("cpplayerkit-pip-player-required", result("startCPPlayerKitPictureInPicture", null)["reason"])
        assertEquals("cpplayerkit-pip-activity-required", result("stopCPPlayerKitPictureInPicture")["reason"])
    }
}
