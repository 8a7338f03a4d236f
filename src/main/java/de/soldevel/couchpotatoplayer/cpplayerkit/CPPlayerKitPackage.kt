/*
 * Registers the bridge module and the player view manager with React Native, each built from the
 * application's React context.
 */
package de.soldevel.couchpotatoplayer.cpplayerkit

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CPPlayerKitPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CPPlayerKitModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(CPPlayerKitViewManager(reactContext))
}
