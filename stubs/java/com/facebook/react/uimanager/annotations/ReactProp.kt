// Stand-in for React Native's @ReactProp (the real runtime can't run on this JVM).
package com.facebook.react.uimanager.annotations

/**
 * Lacks React Native's customType element.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(
  val name: String,
  val defaultBoolean: Boolean = false,
  val defaultDouble: Double = 0.0,
  val defaultInt: Int = 0,
  val defaultFloat: Float = 0f,
)
