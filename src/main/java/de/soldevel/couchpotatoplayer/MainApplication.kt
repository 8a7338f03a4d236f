/*
 * Creates the app's React Native host from the autolinked package list plus manually added native
 * packages, and starts React Native and Expo lifecycle dispatch when the application is created.
 * The host is built lazily on first read of reactHost, and configuration changes are passed on to
 * Expo's dispatcher.
 */
package de.soldevel.couchpotatoplayer

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import de.soldevel.couchpotatoplayer.cpplayerkit.CPPlayerKitPackage
import de.soldevel.couchpotatoplayer.libraryeditor.LibraryEditorPackage

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on the first read of reactHost, and reused after that.
   */
  private val reactHostLazy: ReactHost by lazy {
    val packages = PackageList(this).packages.apply {
      // Packages that are not autolinked are added manually here.
      add(LibraryEditorPackage())
      add(CPApkInstallerPackage())
      add(CPPlayerKitPackage())
      add(GoogleDriveAuthorizationPackage())
    }
    ExpoReactHostFactory.getDefaultReactHost(
        context = applicationContext,
        packageList = packages,
    )
  }

  /**
   * Defers to the ReactApplication default rather than building a separate host.
   */
  override val reactNativeHost: ReactNativeHost get() = super.reactNativeHost

  override val reactHost: ReactHost
    get() = reactHostLazy

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE", so valueOf returns ReleaseLevel.STABLE; if that name
    // were missing, the catch still selects STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
