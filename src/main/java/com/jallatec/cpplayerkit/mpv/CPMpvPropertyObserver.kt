package com.jallatec.cpplayerkit.mpv

/**
 * Each pair is a property name and an mpv format code, registered in list order.
 */
internal class CPMpvPropertyObserver(
    private val properties: List<Pair<String, Int>> = defaultProperties
) {
    fun observe(runtime: CPMpvRuntime) {
        properties.forEach { (name, format) -> runtime.observeProperty(name, format) }
    }

    companion object {
        // mpv property formats: 3 = flag, 5 = double, 6 = node
        val defaultProperties = listOf(
            "duration" to 5,
            "time-pos" to 5,
            "demuxer-cache-time" to 5,
            "paused-for-cache" to 3,
            "track-list" to 6,
            "aid" to 6,
            "sid" to 6
        )
    }
}
