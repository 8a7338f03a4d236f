/*
 * Turns mpv's track-list property, a list of maps, into CPPlayerTrack values and turns a track id
 * back into mpv's numeric id. Entries that are not maps, whose type is not video, audio or sub, or
 * that lack an integer id are skipped. Private-style extension readers loosely coerce values that
 * may arrive as numbers, strings or booleans, and the public wrappers expose the same readers to
 * other code.
 */
package com.jallatec.cpplayerkit.mpv

import com.jallatec.cpplayerkit.CPPlayerTrack
import com.jallatec.cpplayerkit.CPPlayerTrackType

internal object CPMpvTrackMapper {
    fun map(trackList: Any?): List<CPPlayerTrack> {
        // Any input that is not a List yields an empty list rather than an error.
        val tracks = trackList as? List<*> ?: return emptyList()
        return tracks.mapNotNull { item ->
            val track = item as? Map<*, *> ?: return@mapNotNull null
            val type = when (track.string("type")) {
                "video" -> CPPlayerTrackType.VIDEO
                "audio" -> CPPlayerTrackType.AUDIO
                "sub" -> CPPlayerTrackType.SUBTITLE
                else -> return@mapNotNull null
            }
            val mpvId = track.int("id") ?: return@mapNotNull null
            // The id encodes type and mpv id, e.g. audio with id 2 becomes "mpv:audio:2"; the
            // label falls back through title, lang and codec to "audio 2".
            CPPlayerTrack(
                id = "mpv:${type.name.lowercase()}:$mpvId",
                type = type,
                label = track.string("title")
                    ?: track.string("lang")
                    ?: track.string("codec")
                    ?: "${type.name.lowercase()} $mpvId",
                language = track.string("lang"),
                codec = track.string("codec"),
                bitrate = track.int("demux-bitrate") ?: track.int("hls-bitrate"),
                width = track.int("demux-w"),
                height = track.int("demux-h"),
                frameRate = track.double("demux-fps")?.toFloat(),
                channelCount = track.int("demux-channel-count"),
                sampleRate = track.int("demux-samplerate"),
                profile = track.string("codec-profile") ?: track.string("demux-profile"),
                isSelected = track.bool("selected") ?: false
            )
        }
    }

    /**
     * Reads the digits after the last colon, e.g. "mpv:audio:2" -> 2; a string with no colon is
     * parsed whole, and anything non-numeric gives null.
     */
    fun mpvId(trackId: String): Int? = trackId.substringAfterLast(':').toIntOrNull()

    fun string(properties: Map<*, *>, name: String): String? = properties.string(name)
    fun int(properties: Map<*, *>, name: String): Int? = properties.int(name)
    fun double(properties: Map<*, *>, name: String): Double? = properties.double(name)
    fun bool(properties: Map<*, *>, name: String): Boolean? = properties.bool(name)

    /**
     * Blank values become null, so the label's fallback chain moves past empty titles.
     */
    internal fun Map<*, *>.string(name: String): String? =
        this[name]?.toString()?.takeIf { it.isNotBlank() }

    /**
     * Long and other Number values are narrowed with toInt, which keeps only the low 32 bits of
     * larger values.
     */
    internal fun Map<*, *>.int(name: String): Int? = when (val value = this[name]) {
        is Int -> value
        is Long -> value.toInt()
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * A NaN or infinite Double or Float becomes null, so frameRate is never set from such values.
     */
    internal fun Map<*, *>.double(name: String): Double? = when (val value = this[name]) {
        is Double -> value.takeIf { it.isFinite() }
        is Float -> value.toDouble().takeIf { it.isFinite() }
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    /**
     * Any non-zero number is true; among strings only "yes" or "true" (ignoring case) and "1" are
     * true, and every other string is false rather than null.
     */
    internal fun Map<*, *>.bool(name: String): Boolean? = when (val value = this[name]) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("yes", ignoreCase = true) ||
            value.equals("true", ignoreCase = true) ||
            value == "1"
        else -> null
    }
}
