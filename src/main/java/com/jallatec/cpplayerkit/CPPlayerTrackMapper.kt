/*
 * Converts Media3 track information into CPPlayerTrack values and parses back the string ids it
 * assigns. map walks each group of a Tracks snapshot and keeps only audio, video and text groups.
 * It builds an intermediate CPPlayerTrackDescriptor for each track and converts that descriptor;
 * fromDescriptors runs descriptors from elsewhere through the same conversion. Ids have the form
 * "type:group:track", so descriptor and parseTrackId must stay in step.
 */
package com.jallatec.cpplayerkit

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks
import java.util.Locale

/** Maps Media3 track groups and track descriptors into CPPlayerKit tracks. */
internal object CPPlayerTrackMapper {
    /**
     * Parsed id; groupIndex is the position in tracks.groups and trackIndex the position inside
     * that group when the id was built.
     */
    internal data class TrackId(
        val type: CPPlayerTrackType,
        val groupIndex: Int,
        val trackIndex: Int
    )

    fun map(tracks: Tracks?): List<CPPlayerTrack> {
        /**
         * Null and the shared empty snapshot both give an empty list.
         */
        if (tracks == null || tracks == Tracks.EMPTY) return emptyList()
        val result = mutableListOf<CPPlayerTrack>()
        /**
         * Groups of other types are skipped, but groupIndex still counts them, so ids stay aligned
         * with tracks.groups.
         */
        tracks.groups.forEachIndexed { groupIndex, group ->
            val type = trackType(group.type) ?: return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                // Every track in a kept group is listed, whether selected or not.
                result += descriptor(
                    groupIndex = groupIndex,
                    trackIndex = trackIndex,
                    type = type,
                    format = format,
                    selected = group.isTrackSelected(trackIndex)
                ).toTrack()
            }
        }
        return result
    }

    fun fromDescriptors(descriptors: List<CPPlayerTrackDescriptor>): List<CPPlayerTrack> {
        return descriptors.map { it.toTrack() }
    }

    fun parseTrackId(id: String): TrackId? {
        val parts = id.split(":")
        if (parts.size != 3) return null
        // Matching ignores case under a fixed locale, and "TEXT" is accepted alongside "subtitle";
        // for example "subtitle:2:0" gives SUBTITLE, group 2, track 0.
        val type = when (parts[0].uppercase(Locale.US)) {
            "AUDIO" -> CPPlayerTrackType.AUDIO
            "VIDEO" -> CPPlayerTrackType.VIDEO
            "SUBTITLE", "TEXT" -> CPPlayerTrackType.SUBTITLE
            else -> return null
        }
        // A non-integer part returns null; negative numbers are accepted as parsed.
        val group = parts[1].toIntOrNull() ?: return null
        val track = parts[2].toIntOrNull() ?: return null
        return TrackId(type, group, track)
    }

    private fun descriptor(
        groupIndex: Int,
        trackIndex: Int,
        type: CPPlayerTrackType,
        format: Format,
        selected: Boolean
    ): CPPlayerTrackDescriptor {
        // An audio track at group 1, index 0 gets the id "audio:1:0". Codec falls back to the
        // sample MIME type when there is no codecs string, while profile keeps the raw codecs
        // string, which may be null.
        return CPPlayerTrackDescriptor(
            id = "${type.name.lowercase(Locale.US)}:$groupIndex:$trackIndex",
            type = type,
            label = format.label,
            language = format.language,
            codec = format.codecs ?: format.sampleMimeType,
            bitrate = format.bitrate.takeIfKnown(),
            width = format.width.takeIfKnown(),
            height = format.height.takeIfKnown(),
            isSelected = selected,
            frameRate = format.frameRate.takeIf { it != Format.NO_VALUE.toFloat() && it > 0f },
            channelCount = format.channelCount.takeIfKnown(),
            sampleRate = format.sampleRate.takeIfKnown(),
            colorTransfer = format.colorInfo?.colorTransfer?.takeIf { it != Format.NO_VALUE },
            colorPrimaries = format.colorInfo?.colorSpace?.takeIf { it != Format.NO_VALUE },
            profile = format.codecs
        )
    }

    private fun CPPlayerTrackDescriptor.toTrack(): CPPlayerTrack {
        return CPPlayerTrack(
            id = id,
            type = type,
            label = label,
            language = language,
            codec = codec,
            bitrate = bitrate,
            width = width,
            height = height,
            isSelected = isSelected,
            frameRate = frameRate,
            channelCount = channelCount,
            sampleRate = sampleRate,
            colorTransfer = colorTransfer,
            colorPrimaries = colorPrimaries,
            profile = profile
        )
    }

    /**
     * Any other Media3 type returns null, which makes map skip the group.
     */
    private fun trackType(type: Int): CPPlayerTrackType? = when (type) {
        C.TRACK_TYPE_AUDIO -> CPPlayerTrackType.AUDIO
        C.TRACK_TYPE_VIDEO -> CPPlayerTrackType.VIDEO
        C.TRACK_TYPE_TEXT -> CPPlayerTrackType.SUBTITLE
        else -> null
    }

    /**
     * Format.NO_VALUE and any non-positive value count as unknown, so a bitrate of -1 or 0 becomes
     * null.
     */
    private fun Int.takeIfKnown(): Int? = takeIf { it != Format.NO_VALUE && it > 0 }
}
