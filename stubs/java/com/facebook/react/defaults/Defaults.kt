// Stand-in for React Native's new-architecture defaults (the real runtime can't run on this JVM).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel = ReleaseLevel.STABLE
  var fabricEnabled = true
}

/**
 * Only stores fabricEnabled; React Native's delegate turns Fabric rendering on with it.
 */
open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String?, val fabricEnabled: Boolean = false) :
  ReactActivityDelegate(activity, mainComponentName)
