// Stand-in for Expo's generated module-list interface (the real runtime can't run on this JVM).
package expo.modules.v2

import expo.modules.kotlin.modules.Module

interface ExpoModulesV2Provider {
  fun getModules(): List<Class<out Module>>
}
