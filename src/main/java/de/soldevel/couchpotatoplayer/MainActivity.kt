package de.soldevel.couchpotatoplayer

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.reactnative.googlecast.api.RNGCCastContext

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before super.onCreate so it is in effect when the first views are
    // created.
    setTheme(R.style.AppTheme)
    // Saved state is not passed to super, so nothing from a previous instance is restored.
    super.onCreate(null)
    // Initialize the shared Cast context early, on the main thread.
    RNGCCastContext.getSharedInstance(this)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val uiModeManager = getSystemService(UiModeManager::class.java)
    // If there is no UiModeManager, the device is treated as not Leanback.
    val isLeanbackDevice = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    val nativeEventType =
      when (event.keyCode) {
        KeyEvent.KEYCODE_PAGE_UP -> {
          // Always emit paging hotkeys.
          "pageUp"
        }

        KeyEvent.KEYCODE_PAGE_DOWN -> {
          // Always emit paging hotkeys.
          "pageDown"
        }

        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
          // Keep native interception scoped to Leanback devices.
          if (!isLeanbackDevice) return super.dispatchKeyEvent(event)
          "playPause"
        }

        else -> {
          return super.dispatchKeyEvent(event)
        }
      }

    // Collapse play/pause press -> repeat -> release into a single event on release.
    if (nativeEventType == "playPause" &&
      (event.action != KeyEvent.ACTION_UP || event.isCanceled || event.repeatCount > 0)
    ) {
      // Play/pause phases that are swallowed still report as handled, so the framework never acts
      // on them either.
      return true
    }

    // 0 is the first press, 1 the release, 2 an auto-repeat; play/pause only reaches here as 1.
    // Any other action falls back to default handling.
    val eventKeyAction =
      when {
        event.action == KeyEvent.ACTION_UP -> 1
        event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0 -> 2
        event.action == KeyEvent.ACTION_DOWN -> 0
        else -> return super.dispatchKeyEvent(event)
      }

    val payload = Arguments.createMap().apply {
      putString("eventType", nativeEventType)
      putInt("eventKeyAction", eventKeyAction)
      putInt("repeatCount", event.repeatCount)
      putInt("keyCode", event.keyCode)
      putInt("scanCode", event.scanCode)
      putString("source", "cpp-native-key-bridge")
    }

    // The new-architecture host's context is preferred, with the legacy instance manager as
    // fallback.
    val reactContext =
      reactHost?.currentReactContext
        ?: reactNativeHost.reactInstanceManager.currentReactContext

    // If no React context exists yet, the event is dropped but still consumed below.
    reactContext
      ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("onHWKeyEvent", payload)

    // Mapped keys are consumed, so paging keys never reach default handling on any device.
    return true
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
   * Up to Android R, root activities are moved to the background instead of being finished.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S and above.
    super.invokeDefaultOnBackPressed()
  }
}
