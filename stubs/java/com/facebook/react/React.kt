// Stand-in for React Native's application-level types (the real runtime can't run on this JVM):
// ReactApplication, hosts, the activity delegate, the entry point and the autolinked package list.
package com.facebook.react

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactApplication {
  val reactNativeHost: ReactNativeHost get() = ReactNativeHost()
  val reactHost: ReactHost? get() = null
}

/** The legacy host: its instance manager never has a context here. */
open class ReactNativeHost {
  open val reactInstanceManager = ReactInstanceManager()
}

open class ReactInstanceManager {
  open val currentReactContext: ReactContext? get() = null
}

/**
 * Builds, on start, one React context and every package's native modules and view managers, which
 * the context's JsSide reaches by name.
 */
open class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set

  /**
   * Builds the context synchronously and returns it, where React Native's ReactHost is an
   * interface whose start() returns a task that completes later.
   */
  fun start(): ReactContext {
    currentReactContext?.let { return it }
    val ctx = ReactApplicationContext(context)
    for (p in packages) {
      for (m in p.createNativeModules(ctx)) ctx.jsSide.modules[m.getName()] = m
      for (v in p.createViewManagers(ctx)) ctx.jsSide.managers[v.getName()] = v
    }
    onContextCreated(ctx)
    currentReactContext = ctx
    return ctx
  }

  protected open fun onContextCreated(context: ReactApplicationContext) {}

  /** Ends the instance: host destroy for the listeners, then every module is invalidated. */
  fun destroy() {
    val ctx = currentReactContext ?: return
    currentReactContext = null
    if (ctx.currentActivity != null) ctx.onHostDestroy()
    ctx.shared.active = false
    ctx.jsSide.modules.values.forEach { it.invalidate() }
  }
}

/** The native libraries it would load have no part in this stand-in. */
object ReactNativeApplicationEntryPoint {
  @JvmStatic fun loadReactNative(context: Context) {}
}

class PackageList(application: Application) {
  /**
   * Starts empty here, unlike the generated autolinking list, which holds the packages of the
   * app's native dependencies.
   */
  val packages = ArrayList<ReactPackage>()
}

open class ReactActivityDelegate(private val activity: ReactActivity?, val mainComponentName: String?) {
  open val reactHost: ReactHost? get() = activity?.reactHost
  open val currentReactContext: ReactContext? get() = reactHost?.currentReactContext

  /** Starts the host and gives the activity a plain root view that stands for React's. */
  open fun onCreate(savedInstanceState: Bundle?) {
    val a = activity ?: return
    val ctx = reactHost?.start()
    val root = FrameLayout(a)
    a.setContentView(root)
    ctx?.onHostCreate(a, root)
  }

  open fun onResume() {
    activity?.let { currentReactContext?.onHostResume(it) }
  }

  open fun onPause() {
    currentReactContext?.takeIf { it.currentActivity === activity }?.onHostPause()
  }

  open fun onDestroy() {
    currentReactContext?.takeIf { it.currentActivity === activity }?.onHostDestroy()
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activity?.let { currentReactContext?.onActivityResult(it, requestCode, resultCode, data) }
  }

  open fun onNewIntent(intent: Intent) {
    currentReactContext?.onNewIntent(intent)
  }

  /** JS's part: it takes the back press when its JsSide's handlesBackPress is set. */
  open fun onBackPressed(): Boolean {
    return currentReactContext?.jsSide?.handlesBackPress ?: false
  }
}
