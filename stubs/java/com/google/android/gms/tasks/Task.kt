// Stand-in for Google Play services' task API: a finished task whose listeners run on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * Lacks getResult, isSuccessful and the other Play services Task members.
 */
class Task<T> internal constructor(private val result: T?, private val error: Exception?) {
  @Suppress("UNCHECKED_CAST")
  fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (error == null) post { listener(result as T) } }

  fun addOnFailureListener(listener: (Exception) -> Unit) = apply { error?.let { post { listener(it) } } }

  private fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)
}
