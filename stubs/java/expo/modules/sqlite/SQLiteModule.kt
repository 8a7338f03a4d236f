// Stand-in for the expo-sqlite module (the real Expo runtime can't run on this JVM): only its name.
package expo.modules.sqlite

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SQLiteModule : Module() {
  /**
   * Has no functions, unlike expo-sqlite.
   */
  override fun definition() = ModuleDefinition { Name("ExpoSQLite") }
}
