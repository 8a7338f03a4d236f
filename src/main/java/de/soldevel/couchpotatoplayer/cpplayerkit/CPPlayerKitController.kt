package de.soldevel.couchpotatoplayer.cpplayerkit

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks registered CPPlayerKit container views; the most recently registered
 * one is the active view.
 */
object CPPlayerKitController {
    private val views = CopyOnWriteArrayList<CPPlayerKitContainerView>()

    fun register(view: CPPlayerKitContainerView) {
        // A view that is already registered keeps its position, so registering it again does not
        // make it active.
        views.addIfAbsent(view)
    }

    fun unregister(view: CPPlayerKitContainerView) {
        views.remove(view)
    }

    fun active(): CPPlayerKitContainerView? = views.lastOrNull()

    fun teardownAll() {
        // This loops over a snapshot, so changes made during teardown don't disturb the loop.
        views.forEach { it.teardown() }
        views.clear()
    }
}
