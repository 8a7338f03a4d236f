/*
 * Registers the authorization and pairing cryptography native modules with React Native, both
 * built from the same application context, and provides no view managers.
 */
package de.soldevel.couchpotatoplayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GoogleDriveAuthorizationPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(
    GoogleDriveAuthorizationModule(context),
    GoogleDrivePairingCryptoModule(context),
  )

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
