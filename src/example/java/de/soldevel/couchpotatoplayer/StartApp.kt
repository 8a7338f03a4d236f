package de.soldevel.couchpotatoplayer

import com.facebook.react.bridge.ReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example (README): launches the app under Robolectric, its Android host, and prints
 * what the app's JavaScript side finds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val context = (activity.application as MainApplication).reactHost.currentReactContext as ReactContext
        println(context.jsSide.describe())
    }
}
