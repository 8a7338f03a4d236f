// Stand-in for the expo-crypto module (the real Expo runtime can't run on this JVM): only its name.
package expo.modules.crypto

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CryptoModule : Module() {
  /**
   * Has no functions, unlike expo-crypto.
   */
  override fun definition() = ModuleDefinition { Name("ExpoCrypto") }
}
