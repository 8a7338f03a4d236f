/*
 * Starts MainActivity under Robolectric, then checks through the React context and its jsSide what
 * the JavaScript side sees: registered native modules, hardware key events and back handling. The
 * activity is built per test instance, so each test starts from a fresh resumed activity. key
 * sends one KeyEvent through dispatchKeyEvent and returns whether it was consumed. keyEvents
 * collects the onHWKeyEvent payloads as maps.
 */
package de.soldevel.couchpotatoplayer

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val context = (activity.application as MainApplication).reactHost.currentReactContext as ReactContext
    private val js = context.jsSide

    @Test
    fun startsTheActivityWithEveryModuleAndTheViewManager() {
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // The React context must point at this very activity and share its resumed state.
        assertSame(activity, context.currentActivity)
        assertEquals(LifecycleState.RESUMED, context.lifecycleState)
        // Every listed name must be present; extra registered modules do not matter.
        val registered = js.describe()
        listOf(
            "LibraryEditorModule", "CPApkInstaller", "CPAndroidTvPreview", "CPPlayerKitBridge",
            "CPPGoogleDriveAuth", "CPPGoogleDrivePairingCrypto", "CPPlayerKitView",
            "CPPProPurchaseVerification",
        ).forEach { assertTrue(it, registered.contains(it)) }
    }

    private fun key(action: Int, code: Int, repeat: Int = 0, flags: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat, 0, 0, 7, flags))

    /**
     * Numbers come back from ReadableMap as doubles, hence 0.0 and 1.0 below.
     */
    private fun keyEvents() = js.events.filter { it.name == "onHWKeyEvent" }.map { (it.payload as ReadableMap).toHashMap() }

    @Test
    fun pagingKeysAlwaysReachJs() {
        // Paging keys are consumed on both down and up, repeats included.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, repeat = 1))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_UP))
        // Play/pause outside TV mode and a plain letter key are dispatched but add no
        // onHWKeyEvent, as the expected list shows.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)
        val events = keyEvents()
        assertEquals(listOf("pageDown", "pageDown", "pageUp"), events.map { it["eventType"] })
        // eventKeyAction carries the action, with a repeated down reported as 2 instead of 0.
        assertEquals(listOf(0.0, 2.0, 1.0), events.map { it["eventKeyAction"] })
        assertEquals(
            mapOf(
                "eventType" to "pageUp", "eventKeyAction" to 1.0, "repeatCount" to 0.0,
                "keyCode" to KeyEvent.KEYCODE_PAGE_UP.toDouble(), "scanCode" to 7.0, "source" to "cpp-native-key-bridge",
            ),
            events.last(),
        )
    }

    @Test
    fun playPauseOnATvEmitsOnlyTheCleanRelease() {
        // Puts the shadow UiModeManager into television mode, which changes how play/pause is
        // handled.
        shadowOf(activity.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, repeat = 1))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, flags = KeyEvent.FLAG_CANCELED))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        // All four events are consumed, but only the last one reaches JS: the up without the
        // cancel flag. The first down, the repeat and the cancelled up are swallowed.
        assertEquals(listOf("playPause" to 1.0), keyEvents().map { it["eventType"] to it["eventKeyAction"] })
    }

    @Test
    fun backNotTakenByJsUsesTheDefaultBehaviour() {
        // When JS claims the back press the activity stays open; when it declines, the default
        // behaviour finishes the activity.
        js.handlesBackPress = true
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        js.handlesBackPress = false
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
