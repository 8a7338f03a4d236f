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
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import de.soldevel.couchpotatoplayer.MainActivity
import de.soldevel.couchpotatoplayer.MainApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** JS's part for the bridge (J10), picture in picture (J12) and the view on a device without libmpv. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerKitBridgeTest.PipParams::class])
class PlayerKitBridgeTest {
    /** Robolectric's activity, also keeping the aspect ratio it was asked for. */
    @Implements(Activity::class)
    class PipParams : ShadowActivity() {
        @Implementation
        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            aspect = params.aspectRatio
            return super.enterPictureInPictureMode(params)
        }
    }

    companion object { var aspect: Rational? = null }

    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = app.get()
    private val js = ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide

    @After fun end() = CPPlayerKitController.teardownAll()

    private fun call(method: String, vararg args: Any?): Any? {
        val promise = js.call("CPPlayerKitBridge", method, *args)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(promise.settled)
        return promise.value.let { (it as? ReadableMap)?.toHashMap() ?: it }
    }

    private fun result(method: String, vararg args: Any?) = call(method, *args) as Map<*, *>

    private fun pip(feature: Boolean) = shadowOf(activity.packageManager).setSystemFeature(FEATURE_PICTURE_IN_PICTURE, feature)

    @Test
    fun withoutLibmpvTheViewReportsTheUnavailableBackend() {
        assertEquals(false, js.viewConstants("CPPlayerKitView")["mpvAvailable"])
        val tag = js.createView("CPPlayerKitView", mapOf("streamUrl" to "https://media.example/a.mkv"))
        val events = js.viewEvents.filter { it.tag == tag }.map { it.name to it.payload!!.toHashMap() }
        assertEquals(listOf("onCPPlayerKitVideoError", "onCPPlayerKitStateChanged"), events.map { it.first })
        assertEquals(
            "CPPlayerKit Android libmpv backend is unavailable; native libmpv/JNI libraries are not packaged.",
            events[0].second["error"],
        )
        assertEquals("unavailable" to "failed", events[1].second.let { it["backend"] to it["playbackState"] })
    }

    @Test
    fun stateDescribesTheActiveViewWhenThereIsOne() {
        val idle = result("getCPPlayerKitState")
        assertEquals("idle" to null, idle["playbackState"] to idle["backend"])
        js.createView("CPPlayerKitView", emptyMap())
        val state = result("getCPPlayerKitState")
        assertEquals("failed" to "unavailable", state["playbackState"] to state["backend"])
    }

    @Test
    fun teardownReleasesEveryView() {
        val tag = js.createView("CPPlayerKitView", emptyMap())
        assertEquals("cpplayerkit-teardown-android", result("teardownCPPlayerKit")["reason"])
        assertNull(result("getCPPlayerKitState")["backend"])
        js.updateView(tag, mapOf("streamUrl" to "https://media.example/a.mkv"))
        assertTrue(js.viewEvents.isEmpty())
    }

    @Test
    fun givesItsFixedAnswers() {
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
        val container = js.view(js.createView("CPPlayerKitView", emptyMap())) as ViewGroup
        val player = container.getChildAt(0)
        val entered = result("startCPPlayerKitPictureInPicture", mapOf("aspectRatioWidth" to 4, "aspectRatioHeight" to 3))
        assertEquals("active" to true, entered["pictureInPictureState"] to entered["pictureInPictureActive"])
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(4, 3), aspect)

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = content.getChildAt(0)
        activity.onPictureInPictureModeChanged(true, Configuration())
        val overlay = player.parent as ViewGroup
        assertSame(content, overlay.parent)
        assertEquals(Color.BLACK, (overlay.background as ColorDrawable).color)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT to ViewGroup.LayoutParams.MATCH_PARENT, overlay.layoutParams.let { it.width to it.height })
        assertEquals(View.GONE, root.visibility)

        activity.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(0, container.indexOfChild(player))
        assertEquals(listOf(root), (0 until content.childCount).map(content::getChildAt))
        assertEquals(View.VISIBLE, root.visibility)

        val stopped = result("stopCPPlayerKitPictureInPicture")
        assertEquals("stopped" to false, stopped["pictureInPictureState"] to stopped["pictureInPictureActive"])
        val front = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.flags)
    }

    @Test
    fun pictureInPictureIsRefusedWithoutTheFeatureAViewOrAnActivity() {
        pip(true)
        assertEquals("cpplayerkit-pip-player-required", result("startCPPlayerKitPictureInPicture", null)["reason"])
        pip(false)
        val container = js.view(js.createView("CPPlayerKitView", emptyMap())) as ViewGroup
        val refused = result("startCPPlayerKitPictureInPicture", null)
        assertEquals("failed" to false, refused["pictureInPictureState"] to refused["ready"])
        assertEquals("Device does not report Picture in Picture support.", refused["pictureInPictureFailureReason"])
        assertFalse(activity.isInPictureInPictureMode)
        activity.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(1, container.childCount)

        app.pause().stop().destroy()
        assertEquals("cpplayerkit-pip-player-required", result("startCPPlayerKitPictureInPicture", null)["reason"])
        assertEquals("cpplayerkit-pip-activity-required", result("stopCPPlayerKitPictureInPicture")["reason"])
    }
}
