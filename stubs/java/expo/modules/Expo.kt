// Stand-in for the Expo runtime's host side (the real runtime can't run on this JVM): the React host
// factory that also loads the autolinked Expo modules, the activity delegate wrapper and the
// application lifecycle dispatcher.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.ModulesProvider

/** No Expo module here listens to the application's lifecycle, so there is nothing to dispatch. */
object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) {}

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

object ExpoReactHostFactory {
  /** A host that, once its React context exists, registers every module of the generated list. */
  @JvmStatic fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost(context, packageList) {
      override fun onContextCreated(context: ReactApplicationContext) {
        val list = try {
          Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance() as ModulesProvider
        } catch (e: ClassNotFoundException) {
          return
        }
        for (type in list.getModulesList()) {
          val module = type.getDeclaredConstructor().newInstance()
          module.appContext.reactContext = context
          val definition = module.definition()
          context.jsSide.expoModules[definition.name ?: type.simpleName] = definition
        }
      }
    }
}

/**
 * Only forwards to the wrapped delegate; Expo's wrapper also calls the Expo modules' activity
 * lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override val reactHost get() = delegate.reactHost
  override val currentReactContext get() = delegate.currentReactContext
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
  override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)
  override fun onBackPressed() = delegate.onBackPressed()
}
