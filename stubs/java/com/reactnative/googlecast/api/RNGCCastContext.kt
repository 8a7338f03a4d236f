// Stand-in for react-native-google-cast's RNGCCastContext (Google Cast is a device service that
// isn't on this JVM): one shared instance, nothing else.
package com.reactnative.googlecast.api

import android.content.Context

class RNGCCastContext private constructor() {
  companion object {
    private val shared = RNGCCastContext()

    @JvmStatic fun getSharedInstance(context: Context): RNGCCastContext = shared
  }
}
