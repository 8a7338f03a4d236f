// Stand-in for Google Play services' availability check: Play services are always there.
package com.google.android.gms.common

import android.content.Context

object ConnectionResult {
  const val SUCCESS = 0
}

object GoogleApiAvailability {
  @JvmStatic fun getInstance() = this

  fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}
