// Stand-in for React Native's view managers and UI manager helpers (the real runtime can't run on
// this JVM); views are created and their events received through the context's JsSide.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.JsViewEvent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
  override val shared get() = reactApplicationContext.shared
}

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String
  abstract fun createViewInstance(context: ThemedReactContext): T
  open fun onDropViewInstance(view: T) {}
  open fun onAfterUpdateTransaction(view: T) {}
  open fun getExportedViewConstants(): Map<String, Any>? = null
  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any?>()

object UIManagerHelper {
  /**
   * Always 1 here, whatever the context; React Native reads the surface ID from the context.
   */
  @JvmStatic fun getSurfaceId(context: Context): Int = 1

  /** A dispatcher that hands the view's events to JS (JsSide.viewEvents) while the instance is active. */
  @JvmStatic fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? =
    EventDispatcher { event ->
      if (context.hasActiveReactInstance()) {
        context.jsSide.viewEventList.add(JsViewEvent(event.getViewTag(), event.getEventName(), event.getEventData()))
      }
    }
}
