/*
 * Declares the operations a player needs from an mpv runtime: creating and initializing it,
 * setting options, sending commands, attaching a surface, reading and writing properties, managing
 * event observers, and destroying it. Most calls return an Int status.
 */
package com.jallatec.cpplayerkit.mpv

import android.content.Context
import android.view.Surface
import java.util.concurrent.ExecutorService

internal interface CPMpvRuntime {
    fun isAvailable(): Boolean
    val lastLoadError: Throwable?
    fun create(appContext: Context): Int
    fun initialize(): Int
    fun setOption(name: String, value: String): Int
    fun command(command: CPMpvCommand): Int
    fun commandAsync(command: CPMpvCommand): Int
    fun attachSurface(surface: Surface): Int
    fun detachSurface(): Int
    fun setPropertyString(name: String, value: String): Int
    fun setPropertyDouble(name: String, value: Double): Int
    fun setPropertyBoolean(name: String, value: Boolean): Int
    fun getPropertyBoolean(name: String): Boolean?
    fun getPropertyString(name: String): String?
    fun getPropertyInt(name: String): Int?
    fun getPropertyDouble(name: String): Double?
    fun getPropertyMap(name: String): Any?
    fun observeProperty(name: String, format: Int)
    fun addObserver(observer: CPMpvLib.EventObserver)
    fun removeObserver(observer: CPMpvLib.EventObserver)
    fun destroy()

    fun runWhenReady(action: () -> Unit) {
        action()
    }

    /**
     * Queues destroy on the executor and then shuts it down. Tasks already queued still run before
     * destroy, and the executor accepts no new tasks afterwards.
     */
    fun releaseWhenReady(commands: ExecutorService) {
        commands.execute { destroy() }
        commands.shutdown()
    }
}
