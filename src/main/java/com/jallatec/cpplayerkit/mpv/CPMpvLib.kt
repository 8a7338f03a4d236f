/*
 * A process-wide bridge to the mpv JNI library. The native libraries load lazily and are attempted
 * only once. Every wrapper catches any Throwable, stores it in lastLoadError and returns -1 or
 * null instead of throwing. The @JvmStatic event, eventProperty and endFile entry points pass each
 * event to a snapshot of the registered observers. Sessions from newSession share one
 * CPMpvLifecycle, which serializes native create and destroy.
 */
package com.jallatec.cpplayerkit.mpv

import android.content.Context
import android.util.Log
import android.view.Surface

internal object CPMpvLib : CPMpvRuntime {
    /**
     * The lifecycle receives this object as the runtime it creates and destroys, so every session
     * drives the same native instance.
     */
    private val lifecycle = CPMpvLifecycle(this)
    /**
     * This set is guarded by its own monitor. Dispatch copies it first, so callbacks run without
     * holding the lock.
     */
    private val observers = mutableSetOf<EventObserver>()

    /** Returns a new runtime session that shares this library's native lifecycle. */
    internal fun newSession(): CPMpvRuntime = CPMpvSessionRuntime(this, lifecycle)
    /**
     * Volatile so that the unlocked fast path in loadLibraries sees a load that finished on
     * another thread.
     */
    @Volatile
    private var loaded = false
    /**
     * Once this is true, a failed load is never retried, and loadLibraries returns false from then
     * on.
     */
    @Volatile
    private var loadAttempted = false
    /**
     * Holds the latest Throwable from loading or from any wrapped native call, not only from load
     * failures.
     */
    @Volatile
    override var lastLoadError: Throwable? = null
        private set

    override fun isAvailable(): Boolean = loadLibraries()

    override fun create(appContext: Context): Int = runMpvCall {
        // Returns -1 without calling native code if loading failed. Only the application context
        // is passed down, so no shorter-lived context is held.
        if (!loadLibraries()) -1 else nativeCreate(appContext.applicationContext)
    }

    override fun initialize(): Int = runMpvCall {
        nativeInitialize()
    }

    override fun destroy() {
        // destroy does not check that the libraries loaded. If they never did, the native call
        // throws, and the error is stored rather than propagated.
        runCatching {
            nativeDestroy()
        }.onFailure {
            lastLoadError = it
        }
    }

    override fun attachSurface(surface: Surface): Int = runMpvCall {
        nativeAttachSurface(surface)
    }

    override fun detachSurface(): Int = runMpvCall {
        nativeDetachSurface()
    }

    override fun command(command: CPMpvCommand): Int = runMpvCall {
        // The command's argument list is copied, in order, into the String array the JNI call
        // expects.
        nativeCommand(command.args.toTypedArray())
    }

    override fun commandAsync(command: CPMpvCommand): Int = runMpvCall {
        nativeCommandAsync(command.args.toTypedArray())
    }

    override fun setOption(name: String, value: String): Int = runMpvCall {
        nativeSetOptionString(name, value)
    }

    override fun setPropertyString(name: String, value: String): Int = runMpvCall {
        nativeSetPropertyString(name, value)
    }

    override fun setPropertyBoolean(name: String, value: Boolean): Int = runMpvCall {
        nativeSetPropertyBoolean(name, value)
    }

    override fun setPropertyDouble(name: String, value: Double): Int = runMpvCall {
        nativeSetPropertyDouble(name, value)
    }

    override fun getPropertyString(name: String): String? = runMpvQuery {
        nativeGetPropertyString(name)
    }

    override fun getPropertyBoolean(name: String): Boolean? = runMpvQuery {
        nativeGetPropertyBoolean(name)
    }

    override fun getPropertyDouble(name: String): Double? = runMpvQuery {
        nativeGetPropertyDouble(name)
    }

    override fun getPropertyInt(name: String): Int? = runMpvQuery {
        // The native value is a 64-bit Long, and toInt keeps only the low 32 bits. For example,
        // 4294967297 becomes 1.
        nativeGetPropertyInt(name)?.toInt()
    }

    override fun getPropertyMap(name: String): Any? = runMpvQuery {
        nativeGetPropertyNode(name)
    }

    override fun observeProperty(name: String, format: Int) {
        runMpvCall {
            // The native call has no return code, so 0 is returned to fit runMpvCall. A failure
            // still ends up in lastLoadError.
            nativeObserveProperty(name, format)
            0
        }
    }

    override fun addObserver(observer: EventObserver) {
        synchronized(observers) {
            observers += observer
        }
    }

    override fun removeObserver(observer: EventObserver) {
        synchronized(observers) {
            observers -= observer
        }
    }

    @JvmStatic
    fun eventProperty(property: String) {
        // Snapshot under the lock, then dispatch outside it. An observer that adds or removes
        // observers during its callback then neither deadlocks nor hits a
        // ConcurrentModificationException, and its change applies from the next event.
        val current = synchronized(observers) { observers.toList() }
        for (observer in current) {
            observer.eventProperty(property)
        }
    }

    @JvmStatic
    fun event(eventId: Int) {
        val current = synchronized(observers) { observers.toList() }
        for (observer in current) {
            observer.event(eventId)
        }
    }

    @JvmStatic
    fun endFile(reason: Int, error: Int, message: String) {
        val current = synchronized(observers) { observers.toList() }
        for (observer in current) {
            observer.endFile(reason, error, message)
        }
    }

    private fun loadLibraries(): Boolean {
        if (loaded) return true
        // This is the lock-free fast path. Both checks are repeated inside synchronized, so only
        // one thread ever tries to load.
        if (loadAttempted) return false
        synchronized(this) {
            if (loaded) return true
            if (loadAttempted) return false
            // Set before trying, so a failure is final and concurrent callers do not retry.
            loadAttempted = true
            return runCatching {
                System.loadLibrary("mpv")
                System.loadLibrary("cpplayerkit_mpv_jni")
                // loaded becomes true only after both libraries load. If the second one fails, the
                // whole attempt counts as failed.
                loaded = true
                true
            }.getOrElse {
                lastLoadError = it
                Log.w("CPPlayerKit", "MPV native libraries failed to load", it)
                false
            }
        }
    }

    /**
     * Any Throwable, including an UnsatisfiedLinkError from unloaded libraries, becomes -1.
     */
    private fun runMpvCall(block: () -> Int): Int = runCatching(block).onFailure {
        lastLoadError = it
    }.getOrDefault(-1)

    /**
     * A failure yields null here, which cannot be told apart from a genuine null result.
     */
    private fun <T> runMpvQuery(block: () -> T?): T? = runCatching(block).onFailure {
        lastLoadError = it
    }.getOrNull()

    private external fun nativeCreate(appContext: Context): Int
    private external fun nativeInitialize(): Int
    private external fun nativeDestroy()
    private external fun nativeAttachSurface(surface: Surface): Int
    private external fun nativeDetachSurface(): Int
    private external fun nativeCommand(args: Array<String>): Int
    private external fun nativeCommandAsync(args: Array<String>): Int
    private external fun nativeSetOptionString(name: String, value: String): Int
    private external fun nativeSetPropertyString(name: String, value: String): Int
    private external fun nativeSetPropertyBoolean(name: String, value: Boolean): Int
    private external fun nativeSetPropertyDouble(name: String, value: Double): Int
    private external fun nativeGetPropertyString(name: String): String?
    private external fun nativeGetPropertyBoolean(name: String): Boolean?
    private external fun nativeGetPropertyDouble(name: String): Double?
    private external fun nativeGetPropertyInt(name: String): Long?
    private external fun nativeGetPropertyNode(name: String): Any?
    private external fun nativeObserveProperty(name: String, format: Int)

    /**
     * Every callback defaults to doing nothing except endFile, which becomes event(END_FILE). An
     * observer that overrides only event still sees file ends.
     */
    interface EventObserver {
        fun eventProperty(property: String) {}
        fun event(eventId: Int) {}
        fun endFile(reason: Int, error: Int, message: String) {
            event(MpvEvent.END_FILE)
        }
    }

    /**
     * Format ids for observeProperty, mirroring mpv's client API format values.
     */
    object MpvFormat {
        const val NONE = 0
        const val STRING = 1
        const val FLAG = 3
        const val INT64 = 4
        const val DOUBLE = 5
        const val NODE = 6
    }

    /**
     * Event ids as delivered to event(), mirroring mpv's event enumeration.
     */
    object MpvEvent {
        const val END_FILE = 7
        const val FILE_LOADED = 8
        const val PLAYBACK_RESTART = 21
        const val PROPERTY_CHANGE = 22
    }

    /**
     * Codes passed as the reason argument of endFile.
     */
    object MpvEndFileReason {
        const val EOF = 0
        const val STOP = 2
        const val QUIT = 3
        const val ERROR = 4
        const val REDIRECT = 5
    }
}
