/*
 * Hosts mpv output on a SurfaceView and forwards the surface's creation, size changes and
 * destruction to whichever CPMpvSurfaceTarget is bound. The view registers itself as its holder's
 * callback. Because bind can happen after the surface already exists, bind attaches a valid
 * surface at once instead of waiting for surfaceCreated.
 */
package com.jallatec.cpplayerkit.mpv

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

internal class CPMpvView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    private var target: CPMpvSurfaceTarget? = null

    init {
        holder.addCallback(this)
    }

    fun bind(target: CPMpvSurfaceTarget?) {
        this.target = target
        // Uses the view's current width and height, which can still be 0 if layout has not
        // happened yet.
        holder.surface?.takeIf { it.isValid }?.let { surface ->
            target?.attachSurface(surface)
            target?.resizeSurface(width, height)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        target?.attachSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Prefers the laid-out view size when both sides are positive, e.g. view 1080x1920 with
        // surface 540x960 -> 1080x1920.
        if (this.width > 0 && this.height > 0) {
            target?.resizeSurface(this.width, this.height)
        } else {
            target?.resizeSurface(width, height)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Zero sizes are skipped, so a target never receives a 0 dimension from layout changes.
        if (width > 0 && height > 0) {
            target?.resizeSurface(width, height)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        target?.detachSurface()
    }
}
