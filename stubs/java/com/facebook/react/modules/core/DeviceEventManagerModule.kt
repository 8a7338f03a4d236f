// Stand-in for React Native's device event emitter (the real runtime can't run on this JVM); what is
// emitted lands in the React context's JsSide.events.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
