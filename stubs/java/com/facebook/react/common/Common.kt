// Stand-in for React Native's common types (the real runtime can't run on this JVM).
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }

object MapBuilder {
  @JvmStatic fun <K, V> of(key: K, value: V): MutableMap<K, V> = hashMapOf(key to value)
}
