/*
 * Hosts either a Media3 PlayerView or a CPMpvView inside this frame and shows only the one most
 * recently set. Each child is created on first need, fills the frame and is then kept; switching
 * hides the other child with GONE instead of removing it. bind only passes this view to the
 * controller's attach, and the internal setters choose which child is visible.
 */
package com.jallatec.cpplayerkit

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.jallatec.cpplayerkit.mpv.CPMpvSurfaceTarget
import com.jallatec.cpplayerkit.mpv.CPMpvView

/** Android View facade that hides whether a Media3 PlayerView or mpv surface is active. */
class CPPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var playerView: PlayerView? = null
    private var mpvView: CPMpvView? = null

    /**
     * Reads false while no Media3 view exists; setting it creates that view if needed but does not
     * change which child is visible.
     */
    var controlsEnabled: Boolean
        get() = playerView?.useController == true
        set(value) {
            ensureMedia3View().useController = value
        }

    fun bind(controller: CPPlayerController) {
        controller.attach(this)
    }

    internal fun setPlayer(player: Player?) {
        val view = ensureMedia3View()
        // The mpv view is only hidden here, and its surface target stays bound.
        mpvView?.visibility = GONE
        view.visibility = VISIBLE
        view.player = player
    }

    internal fun setMpvSurfaceTarget(target: CPMpvSurfaceTarget?) {
        val view = ensureMpvView()
        // The player is cleared before the Media3 view is hidden, so the hidden view no longer
        // holds it.
        playerView?.player = null
        playerView?.visibility = GONE
        view.visibility = VISIBLE
        view.bind(target)
    }

    private fun ensureMedia3View(): PlayerView {
        val existing = playerView
        if (existing != null) return existing
        return PlayerView(context).apply {
            // Built-in controls start off and are turned on only through controlsEnabled.
            useController = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            this@CPPlayerView.addView(this)
            playerView = this
        }
    }

    private fun ensureMpvView(): CPMpvView {
        val existing = mpvView
        if (existing != null) return existing
        return CPMpvView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            this@CPPlayerView.addView(this)
            mpvView = this
        }
    }
}
