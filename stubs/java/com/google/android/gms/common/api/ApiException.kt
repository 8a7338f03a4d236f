// Stand-in for Google Play services' API error, status codes and OAuth scope.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("status $statusCode")

object CommonStatusCodes {
  const val CANCELED = 1
}

class Scope(val scopeUri: String)
