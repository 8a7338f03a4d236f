// Stand-in for Expo's generated module-list interface (the real runtime can't run on this JVM).
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}
