/*
 * Guards a single native mpv instance with numbered leases, so a stale holder cannot act on a
 * newer instance. create bumps the generation, replaces any live instance and returns the
 * generation as the lease. destroy and withLease act only while that lease is current and an
 * instance exists. A daemon thread runs queued lifecycle work, and release uses it to destroy a
 * lease on the caller's executor before shutting that executor down.
 */
package com.jallatec.cpplayerkit.mpv

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class CPMpvLifecycle(private val runtime: CPMpvRuntime) {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "CPPlayerKitMpvLifecycle").apply { isDaemon = true }
    }
    @Volatile
    private var generation = 0L
    /**
     * This flag is read and written only inside synchronized(this).
     */
    private var created = false

    fun execute(action: () -> Unit) {
        executor.execute(action)
    }

    /** Creates a native session and returns its lease, or -1 when creation fails. */
    fun create(context: Context): Long {
        synchronized(this) {
            // The generation is bumped even when creation fails, so every earlier lease becomes
            // stale.
            generation += 1
            if (created) {
                runtime.destroy()
                created = false
            }
            val rc = runtime.create(context)
            if (rc < 0) return -1L
            created = true
            return generation
        }
    }

    fun destroy(lease: Long) = synchronized(this) {
        if (lease != generation || !created) return@synchronized
        generation += 1
        runtime.destroy()
        created = false
    }

    fun isCurrent(lease: Long): Boolean = lease == generation

    fun <T> withLease(lease: Long, fallback: T, action: () -> T): T =
        if (!isCurrent(lease)) fallback else synchronized(this) {
            if (lease != generation || !created) fallback else action()
        }

    /** Destroys the lease on the command executor, waits for it, then shuts that executor down. */
    fun release(lease: Long, commands: ExecutorService) {
        execute {
            try {
                commands.submit { destroy(lease) }.get()
            } finally {
                commands.shutdown()
            }
        }
    }
}
