/*
 * Stand-in for libmpv and its Android JNI library (what CPMpvLib's external funs reach), which
 * this machine can't load: a Robolectric shadow of those funs, written from the project's callers.
 * Register it per test class with @Config(shadows = [ShadowCPMpvLib::class]).
 * It decodes nothing. It keeps the options and properties it is given and answers the getters
 * from them. What a URI holds is a Media that the test registers with describe(); a URI without
 * one fails to open. Events reach CPMpvLib.event / eventProperty / endFile from its own thread.
 * Media time follows Android's SystemClock (the test's clock) while a file plays.
 * Its state is static: call reset() before each test.
 */
package com.jallatec.cpplayerkit.mpv

import android.content.Context
import android.os.SystemClock
import android.view.Surface
import com.jallatec.cpplayerkit.mpv.CPMpvLib.MpvEndFileReason
import com.jallatec.cpplayerkit.mpv.CPMpvLib.MpvEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.jallatec.cpplayerkit.mpv.CPMpvLib", isInAndroidSdk = false)
class ShadowCPMpvLib {
    /** What a URI holds: duration in seconds, tracks in mpv's node form (a List of Maps). */
    data class Media(
        val duration: Double,
        val width: Int = 0,
        val height: Int = 0,
        val tracks: List<Map<String, Any>> = emptyList(),
        val chapters: Int = 0,
    )

    @Implementation fun nativeCreate(appContext: Context): Int = locked { clearContext(); hasContext = true; 0 }
    @Implementation fun nativeInitialize(): Int = locked { if (hasContext) 0 else -1 }
    @Implementation fun nativeDestroy() { locked { clearContext() } }
    @Implementation fun nativeAttachSurface(surface: Surface): Int = locked { Companion.surface = surface; 0 }
    @Implementation fun nativeDetachSurface(): Int = locked { surface = null; 0 }
    @Implementation fun nativeCommand(args: Array<String>): Int = locked { command(args) }
    /**
     * Runs the command at once on the caller's thread and returns its result, unlike libmpv's
     * asynchronous command, which returns at once and reports completion later with a
     * command-reply event.
     */
    @Implementation fun nativeCommandAsync(args: Array<String>): Int = nativeCommand(args)
    @Implementation fun nativeSetOptionString(name: String, value: String): Int = locked { options[name] = value; 0 }
    @Implementation fun nativeSetPropertyString(name: String, value: String): Int = locked { setString(name, value) }
    @Implementation fun nativeSetPropertyBoolean(name: String, value: Boolean): Int = locked { put(name, value); 0 }
    @Implementation fun nativeSetPropertyDouble(name: String, value: Double): Int = locked { put(name, value); 0 }
    @Implementation fun nativeGetPropertyString(name: String): String? = locked {
        when (val v = value(name)) { null -> null; is Boolean -> if (v) "yes" else "no"; else -> v.toString() }
    }
    @Implementation fun nativeGetPropertyBoolean(name: String): Boolean? = locked {
        when (val v = value(name)) { is Boolean -> v; "yes" -> true; "no" -> false; else -> null }
    }
    @Implementation fun nativeGetPropertyDouble(name: String): Double? = locked { value(name)?.toString()?.toDoubleOrNull() }
    @Implementation fun nativeGetPropertyInt(name: String): Long? = locked { value(name)?.toString()?.toLongOrNull() }
    @Implementation fun nativeGetPropertyNode(name: String): Any? = locked { value(name) }
    /**
     * Only records the name and posts no initial change event, unlike mpv, which sends one right
     * after a property is observed.
     */
    @Implementation fun nativeObserveProperty(name: String, format: Int) { locked { observed += name } }

    companion object {
        private val lock = Any()
        private val media = mutableMapOf<String, Media>()
        private val options = mutableMapOf<String, String>()
        private val props = mutableMapOf<String, Any>()
        private val observed = mutableSetOf<String>()
        private val opened = mutableListOf<String>()
        private var file: Media? = null
        private var clock = 0L
        private val events = LinkedBlockingQueue<() -> Unit>()

        /** True between a create and a destroy of the mpv context. */
        @Volatile var hasContext = false
            private set
        /** The surface last attached, null once detached. */
        @Volatile var surface: Surface? = null
            private set

        init {
            Thread({
                while (true) {
                    runCatching { events.poll(5, TimeUnit.MILLISECONDS)?.invoke(); locked { advance() } }
                        .onFailure { it.printStackTrace() }
                }
            }, "libmpv-stand-in").apply { isDaemon = true }.start()
        }

        fun describe(uri: String, what: Media) = locked { media[uri] = what }
        fun option(name: String): String? = locked { options[name] }
        fun property(name: String): Any? = locked { props[name] }
        /** Every URI given to loadfile, in order. */
        fun opened(): List<String> = locked { opened.toList() }

        fun reset() = locked {
            media.clear()
            opened.clear()
            events.clear()
            clearContext()
        }

        private fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

        private fun clearContext() {
            hasContext = false
            surface = null
            file = null
            options.clear()
            props.clear()
            observed.clear()
        }

        private fun value(name: String): Any? = props[name] ?: options[name]

        private fun post(task: () -> Unit) = events.put(task)

        private fun put(name: String, value: Any) {
            if (name == "pause") advance()
            if (props.put(name, value) != value && name in observed) post { CPMpvLib.eventProperty(name) }
        }

        /**
         * loadfile ignores its flags, so each call replaces what plays even where mpv's append
         * flag would only add to the playlist. seek takes its target as an absolute time and
         * ignores any flags, where mpv's seek is relative unless its flags say otherwise.
         */
        private fun command(args: Array<String>): Int = when (args.firstOrNull()) {
            "loadfile" -> load(args[1], args.getOrNull(4).orEmpty())
            "seek" -> file?.let { seek(args[1].toDouble().coerceIn(0.0, it.duration)) } ?: -1
            "stop" -> { end(MpvEndFileReason.STOP); 0 }
            else -> -1
        }

        private fun load(uri: String, fileOptions: String): Int {
            end(MpvEndFileReason.STOP)
            opened += uri
            val m = media[uri] ?: return 0.also {
                post { CPMpvLib.endFile(MpvEndFileReason.ERROR, -13, "loading failed") }
            }
            val start = fileOptions.split(Regex("(?<!\\\\),")).firstOrNull { it.startsWith("start=") }
            file = m
            clock = SystemClock.uptimeMillis()
            post { CPMpvLib.event(MpvEvent.FILE_LOADED) }
            put("path", uri)
            put("duration", m.duration)
            put("width", m.width)
            put("height", m.height)
            put("track-list", m.tracks)
            put("chapter-list/count", m.chapters)
            put("chapter", if (m.chapters > 0) 0 else -1)
            return seek(start?.substringAfter('=')?.toDouble()?.coerceIn(0.0, m.duration) ?: 0.0)
        }

        private fun seek(position: Double): Int {
            put("time-pos", position)
            post { CPMpvLib.event(MpvEvent.PLAYBACK_RESTART) }
            return 0
        }

        private fun end(reason: Int) {
            file ?: return
            file = null
            listOf("path", "duration", "width", "height", "track-list", "chapter-list/count", "chapter", "time-pos")
                .forEach { props.remove(it) }
            post { CPMpvLib.endFile(reason, 0, "") }
        }

        private fun setString(name: String, value: String): Int {
            when (name) {
                "chapter" -> {
                    val chapters = file?.chapters ?: 0
                    if (value.toIntOrNull()?.takeIf { it in 0 until chapters } == null) return -1
                    put(name, value)
                    post { CPMpvLib.event(MpvEvent.PLAYBACK_RESTART) }
                }
                "aid", "sid" -> {
                    put(name, value)
                    val type = if (name == "aid") "audio" else "sub"
                    (props["track-list"] as? List<*>)?.let { list ->
                        put("track-list", list.map { track ->
                            val t = track as Map<*, *>
                            if (t["type"] == type) t + ("selected" to (t["id"].toString() == value)) else t
                        })
                    }
                }
                else -> put(name, value)
            }
            return 0
        }

        /** Moves time-pos on by the clock while a file plays; reaching the duration ends the file. */
        private fun advance() {
            val now = SystemClock.uptimeMillis()
            val elapsed = (now - clock) / 1000.0
            clock = now
            val m = file ?: return
            if (elapsed <= 0 || props["pause"] == true) return
            val position = ((props["time-pos"] as? Double ?: 0.0) + elapsed).coerceAtMost(m.duration)
            put("time-pos", position)
            if (position >= m.duration) end(MpvEndFileReason.EOF)
        }
    }
}
