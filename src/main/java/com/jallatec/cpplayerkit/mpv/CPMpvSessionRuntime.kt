/*
 * Wraps another CPMpvRuntime so that most calls go through a lease that this session takes from
 * CPMpvLifecycle. create stores the lease, and each later command, option or property call hands
 * it to lifecycle.withLease with a fallback result: -1 for status codes, null for getters and Unit
 * for observe. Observers are wrapped so that events reach them only while lifecycle.isCurrent
 * accepts the lease. A map from the caller's observer to its wrapper lets removeObserver
 * unregister the same wrapper. Availability and the load error are read straight from the wrapped
 * runtime, with no lease involved.
 */
package com.jallatec.cpplayerkit.mpv

import android.content.Context
import android.view.Surface

import java.util.concurrent.ExecutorService

internal class CPMpvSessionRuntime(
    private val runtime: CPMpvRuntime,
    private val lifecycle: CPMpvLifecycle
) : CPMpvRuntime {
    @Volatile
    private var lease: Long = -1L

    /**
     * Keyed by the caller's observer and valued by its lease-checking wrapper; every access locks
     * the map itself.
     */
    private val observers = mutableMapOf<CPMpvLib.EventObserver, CPMpvLib.EventObserver>()

    override fun isAvailable(): Boolean = runtime.isAvailable()

    override val lastLoadError: Throwable?
        get() = runtime.lastLoadError

    override fun runWhenReady(action: () -> Unit) {
        lifecycle.execute(action)
    }

    override fun releaseWhenReady(commands: ExecutorService) {
        // Passes the current lease together with the caller's executor, so lifecycle decides when
        // and how the lease is released.
        lifecycle.release(lease, commands)
    }

    override fun create(appContext: Context): Int {
        // The lease is stored even when negative, so a failed create leaves calls using that
        // value; e.g. lifecycle returns 4 -> 0, returns -1 -> -1.
        lease = lifecycle.create(appContext)
        return if (lease >= 0) 0 else -1
    }

    override fun destroy() {
        lifecycle.destroy(lease)
    }

    /**
     * -1 is the fallback passed to withLease alongside the lease; the same pattern repeats for
     * every Int-returning call below.
     */
    override fun initialize(): Int =
        lifecycle.withLease(lease, -1) { runtime.initialize() }

    override fun attachSurface(surface: Surface): Int =
        lifecycle.withLease(lease, -1) { runtime.attachSurface(surface) }

    override fun detachSurface(): Int =
        lifecycle.withLease(lease, -1) { runtime.detachSurface() }

    override fun command(command: CPMpvCommand): Int =
        lifecycle.withLease(lease, -1) { runtime.command(command) }

    override fun commandAsync(command: CPMpvCommand): Int =
        lifecycle.withLease(lease, -1) { runtime.commandAsync(command) }

    override fun setOption(name: String, value: String): Int =
        lifecycle.withLease(lease, -1) { runtime.setOption(name, value) }

    override fun setPropertyString(name: String, value: String): Int =
        lifecycle.withLease(lease, -1) { runtime.setPropertyString(name, value) }

    override fun setPropertyBoolean(name: String, value: Boolean): Int =
        lifecycle.withLease(lease, -1) { runtime.setPropertyBoolean(name, value) }

    override fun setPropertyDouble(name: String, value: Double): Int =
        lifecycle.withLease(lease, -1) { runtime.setPropertyDouble(name, value) }

    /**
     * Getters pass null as the fallback, and the explicit type argument keeps the result nullable
     * to match.
     */
    override fun getPropertyString(name: String): String? =
        lifecycle.withLease<String?>(lease, null) { runtime.getPropertyString(name) }

    override fun getPropertyBoolean(name: String): Boolean? =
        lifecycle.withLease<Boolean?>(lease, null) { runtime.getPropertyBoolean(name) }

    override fun getPropertyDouble(name: String): Double? =
        lifecycle.withLease<Double?>(lease, null) { runtime.getPropertyDouble(name) }

    override fun getPropertyInt(name: String): Int? =
        lifecycle.withLease<Int?>(lease, null) { runtime.getPropertyInt(name) }

    override fun getPropertyMap(name: String): Any? =
        lifecycle.withLease<Any?>(lease, null) { runtime.getPropertyMap(name) }

    override fun observeProperty(name: String, format: Int) {
        // The Unit fallback means that the result of observeProperty is discarded.
        lifecycle.withLease(lease, Unit) { runtime.observeProperty(name, format) }
    }

    override fun addObserver(observer: CPMpvLib.EventObserver) {
        // Forwards events only while this session's lease is still current.
        val wrapped = object : CPMpvLib.EventObserver {
            override fun event(eventId: Int) {
                if (lifecycle.isCurrent(lease)) observer.event(eventId)
            }

            override fun eventProperty(property: String) {
                if (lifecycle.isCurrent(lease)) observer.eventProperty(property)
            }

            override fun endFile(reason: Int, error: Int, message: String) {
                if (lifecycle.isCurrent(lease)) observer.endFile(reason, error, message)
            }
        }
        // The wrapper is recorded before it is registered, so removeObserver can find it even if
        // withLease does not run the registration.
        synchronized(observers) { observers[observer] = wrapped }
        lifecycle.withLease(lease, Unit) { runtime.addObserver(wrapped) }
    }

    override fun removeObserver(observer: CPMpvLib.EventObserver) {
        // Removal does not go through withLease, so a wrapper can be removed from the runtime
        // after its lease has ended.
        val wrapped = synchronized(observers) { observers.remove(observer) }
        if (wrapped != null) runtime.removeObserver(wrapped)
    }
}
