// Stand-in for React Native's view events (the real runtime can't run on this JVM).
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(surfaceId: Int, viewTag: Int) {
  private val surface = surfaceId
  private val tag = viewTag
  fun getSurfaceId(): Int = surface
  fun getViewTag(): Int = tag
  abstract fun getEventName(): String
  open fun getEventData(): WritableMap? = null
}

/**
 * React Native's dispatcher also has listener methods.
 */
fun interface EventDispatcher {
  fun dispatchEvent(event: Event<*>)
}
