package expo.modules

import de.soldevel.couchpotatoplayer.pro.ProPurchaseVerificationModule
import expo.modules.crypto.CryptoModule
import expo.modules.sqlite.SQLiteModule
import expo.modules.v2.ExpoModulesV2Provider
import expo.modules.kotlin.modules.Module

class ExpoModulesV2ModuleList : ExpoModulesV2Provider {
  /**
   * Returns classes rather than instances, and builds a new list on every call.
   */
  override fun getModules(): List<Class<out Module>> {
    return listOf(
      CryptoModule::class.java,
      SQLiteModule::class.java,
      ProPurchaseVerificationModule::class.java,
    )
  }
}
