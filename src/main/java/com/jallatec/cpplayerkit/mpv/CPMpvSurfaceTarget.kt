/*
 * Receives a view's drawing surface as it is attached, resized and detached.
 */
package com.jallatec.cpplayerkit.mpv

import android.view.Surface

internal interface CPMpvSurfaceTarget {
    fun attachSurface(surface: Surface)
    fun detachSurface()
    fun resizeSurface(width: Int, height: Int)
}
