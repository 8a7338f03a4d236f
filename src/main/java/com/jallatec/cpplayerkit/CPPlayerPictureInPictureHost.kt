/*
 * Moves a player view into a full-screen black overlay on the Activity's content, hides the
 * content's other children, and later puts everything back. present records the view's parent,
 * index, layout params and each sibling's visibility, and restore replays that record and clears
 * it. Only one player can be hosted at a time.
 */
package com.jallatec.cpplayerkit

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class CPPlayerPictureInPictureHost {
    private var player: CPPlayerView? = null
    private var parent: ViewGroup? = null
    private var parentIndex: Int = 0
    private var parentLayout: ViewGroup.LayoutParams? = null
    private var overlay: FrameLayout? = null
    private var siblings: List<Pair<View, Int>> = emptyList()

    fun present(activity: Activity, playerView: CPPlayerView): Boolean {
        // Presenting the hosted view again succeeds without doing anything, while another view is
        // refused until restore.
        if (player === playerView) return true
        if (player != null) return false

        // The checks that can fail all run before any state is saved or any view moves, so a false
        // return leaves the layout unchanged.
        val oldParent = playerView.parent as? ViewGroup ?: return false
        val decorParent = activity.findViewById<ViewGroup>(android.R.id.content)
            ?: return false

        parent = oldParent
        parentIndex = oldParent.indexOfChild(playerView)
        parentLayout = playerView.layoutParams
        // The snapshot is taken before the overlay is added, so restore never touches the
        // overlay's visibility. A player placed straight in the content is no sibling: it stays
        // shown in the overlay.
        siblings = (0 until decorParent.childCount).map { index ->
            val child = decorParent.getChildAt(index)
            child to child.visibility
        }.filter { (child, _) -> child !== playerView }
        player = playerView

        val stage = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
        }
        overlay = stage

        // The view must leave its old parent before the stage can take it, because a view can have
        // only one parent.
        oldParent.removeView(playerView)
        siblings.forEach { (child, _) -> child.visibility = View.GONE }
        stage.addView(playerView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        decorParent.addView(stage, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        return true
    }

    fun restore() {
        val playerView = player ?: return

        (playerView.parent as? ViewGroup)?.removeView(playerView)
        // The index is capped at the parent's current child count, since children may have been
        // removed meanwhile and inserting past the end would throw.
        parent?.addView(playerView, parentIndex.coerceAtMost(parent?.childCount ?: 0), parentLayout)
        (overlay?.parent as? ViewGroup)?.removeView(overlay)
        siblings.forEach { (view, visibility) -> view.visibility = visibility }

        player = null
        parent = null
        parentLayout = null
        overlay = null
        siblings = emptyList()
    }
}
