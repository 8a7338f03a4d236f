/*
 * Registers each property name in its list with its mpv format on a CPMpvRuntime when observe is
 * called, in list order.
 */
package com.jallatec.cpplayerkit.mpv

internal class CPMpvPropertyObserver(
    private val properties: List<Pair<String, Int>> = defaultProperties
) {
    fun observe(runtime: CPMpvRuntime) {
        properties.forEach { (name, format) -> runtime.observeProperty(name, format) }
    }

    companion object {
        /**
         * Playback position, duration and cache level are read as doubles, cache stall as a flag,
         * and the track list and track selections as nodes.
         */
        val defaultProperties = listOf(
            "duration" to CPMpvLib.MpvFormat.DOUBLE,
            "time-pos" to CPMpvLib.MpvFormat.DOUBLE,
            "demuxer-cache-time" to CPMpvLib.MpvFormat.DOUBLE,
            "paused-for-cache" to CPMpvLib.MpvFormat.FLAG,
            "track-list" to CPMpvLib.MpvFormat.NODE,
            "aid" to CPMpvLib.MpvFormat.NODE,
            "sid" to CPMpvLib.MpvFormat.NODE
        )
    }
}
