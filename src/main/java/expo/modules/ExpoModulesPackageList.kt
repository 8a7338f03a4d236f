/*
 * Supplies the Expo module runtime with the module classes this app registers: crypto, SQLite and
 * the Pro purchase verification module. Registering another Expo module means adding its class to
 * this list.
 */
package expo.modules

import de.soldevel.couchpotatoplayer.pro.ProPurchaseVerificationModule
import expo.modules.crypto.CryptoModule
import expo.modules.sqlite.SQLiteModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

class ExpoModulesPackageList : ModulesProvider {
  /**
   * Returns classes rather than instances, and builds a new list on every call.
   */
  override fun getModulesList(): List<Class<out Module>> {
    return listOf(
      CryptoModule::class.java,
      SQLiteModule::class.java,
      ProPurchaseVerificationModule::class.java,
    )
  }
}
