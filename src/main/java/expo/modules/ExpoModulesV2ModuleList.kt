package expo.modules

import expo.modules.crypto.CryptoModule
import expo.modules.sqlite.SQLiteModule
import expo.modules.v2.ExpoModulesV2Provider
import io.github.expo.modules.v2.Module

class ExpoModulesV2ModuleList : ExpoModulesV2Provider {
  /**
   * Returns classes rather than instances, and builds a new list on every call.
   */
  override fun getModules(): List<Class<out Module>> {
    return listOf(
      CryptoModule::class.java,
      SQLiteModule::class.java,
    )
  }
}
