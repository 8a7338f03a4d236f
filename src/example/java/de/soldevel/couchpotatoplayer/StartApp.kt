/*
 * Builds and starts MainActivity under Robolectric with ShadowCPMpvLib registered, reaches the
 * React context through MainApplication's reactHost, and prints what jsSide.describe() reports.
 * TvProviderStandIn.install runs first, so it is in place before setup() drives the activity's
 * lifecycle.
 */
package de.soldevel.couchpotatoplayer

import com.facebook.react.bridge.ReactContext
import com.jallatec.cpplayerkit.mpv.ShadowCPMpvLib
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start example (README): launches the app under Robolectric, its Android host, and prints
 * what the app's JavaScript side finds. The device has libmpv and a TV provider (stand-ins).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCPMpvLib::class])
class StartApp {
    @Test
    fun start() {
        TvProviderStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cast throws if currentReactContext is still null once setup() has returned.
        val context = (activity.application as MainApplication).reactHost.currentReactContext as ReactContext
        println(context.jsSide.describe())
    }
}
