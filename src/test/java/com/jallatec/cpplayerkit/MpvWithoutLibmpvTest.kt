/*
 * Without the ShadowCPMpvLib shadow configured, this test exercises the factory's fallback paths
 * through CPPlayerController. An MPV preference gets an engine that cannot play and says so on
 * load. The default preference gets Media3.
 */
package com.jallatec.cpplayerkit

import android.app.Application
import com.jallatec.cpplayerkit.engine.CPPlayerEnginePreference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** No libmpv stand-in here: this machine, like a device without libmpv. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MpvWithoutLibmpvTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun mpvGivesUnavailableEngineWhoseLoadFails() {
        val player = CPPlayerController(context, CPPlayerEnginePreference.MPV)
        var error: Pair<CPPlayerErrorCode, String?>? = null
        player.addListener(object : CPPlayerListener {
            override fun onError(errorCode: CPPlayerErrorCode, message: String?, snapshot: CPPlayerSnapshot?) {
                error = errorCode to message
            }
        })
        // load reports BACKEND_UNAVAILABLE through onError at once, with no looper idling, and the
        // message names the missing native libraries.
        player.load(CPPlayerSource("file:///movie.mkv"))
        assertEquals(CPPlayerErrorCode.BACKEND_UNAVAILABLE to
            "CPPlayerKit Android libmpv backend is unavailable; native libmpv/JNI libraries are not packaged.", error)
        assertEquals("unavailable", player.snapshot().backend)
        player.release()
    }

    @Test fun autoGivesMedia3() {
        val player = CPPlayerController(context)
        // The backend is visible in the snapshot before anything is loaded.
        assertEquals("android-media3", player.snapshot().backend)
        player.release()
    }
}
