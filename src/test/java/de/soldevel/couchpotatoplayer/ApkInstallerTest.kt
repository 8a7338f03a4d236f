/*
 * Starts MainActivity and calls the CPApkInstaller module through jsSide as the JavaScript side
 * would, checking one constant and two promise results of a Play build.
 */
package de.soldevel.couchpotatoplayer

import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// JS's CPApkInstaller on a Play build.
@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest {
    @Test fun answersAsPlayBuild() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val js = ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide
        assertEquals(true, js.constants("CPApkInstaller")["isPlayDistribution"])
        // Numbers cross the bridge as doubles, so a version code of 1 reads back as 1.0.
        assertEquals(1.0, js.call("CPApkInstaller", "getCurrentVersionCode").value)
        // installApk rejects with this code instead of installing anything.
        assertEquals("CP_APK_INSTALLER_DISABLED", js.call("CPApkInstaller", "installApk", "content://downloads/app.apk").code)
    }
}
