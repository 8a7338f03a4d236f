package com.jallatec.cpplayerkit.mpv

import com.jallatec.cpplayerkit.CPPlayerErrorCode
import com.jallatec.cpplayerkit.CPPlayerMediaInfoClassifier
import com.jallatec.cpplayerkit.CPPlayerSnapshot
import com.jallatec.cpplayerkit.CPPlayerSource
import com.jallatec.cpplayerkit.CPPlayerState
import com.jallatec.cpplayerkit.CPPlayerTrackType
import com.jallatec.cpplayerkit.engine.CPPlayerBackend

/**
 * Builds [CPPlayerSnapshot] from mpv properties.
 *
 * Missing values fall back to zero or null: unavailable video dimensions are
 * 0 (unknown), missing durations are 0, missing chapters give a count of 0.
 * Backend-specific properties go to [CPPlayerSnapshot.backendDiagnostics].
 */
object CPMpvDiagnostics {

    /**
     * Every property is optional. properties is keyed by mpv property names, and each field tries
     * its sources in the listed order until one has a value.
     */
    fun snapshot(
        state: CPPlayerState,
        source: CPPlayerSource? = null,
        properties: Map<String, Any?> = emptyMap(),
        lastErrorCode: CPPlayerErrorCode? = null,
        lastErrorMessage: String? = null
    ): CPPlayerSnapshot {
        // The track list is mapped once; every track-derived field below reads from these lists.
        val allTracks = CPMpvTrackMapper.map(properties["track-list"])
        val audioTracks = allTracks.filter { it.type == CPPlayerTrackType.AUDIO }
        val subtitleTracks = allTracks.filter { it.type == CPPlayerTrackType.SUBTITLE }
        // Prefers the selected video track, else the first video track, so codec, profile and
        // frame-rate fallbacks still have a source when none is selected.
        val videoTrack = allTracks.firstOrNull { it.type == CPPlayerTrackType.VIDEO && it.isSelected }
            ?: allTracks.firstOrNull { it.type == CPPlayerTrackType.VIDEO }
        // The first audio track is used only for the codec, profile, channel, sample-rate and
        // spatial-format fallbacks. currentAudioTrack in the snapshot stays null unless a track
        // is selected.
        val audioTrack = audioTracks.firstOrNull { it.isSelected } ?: audioTracks.firstOrNull()

        // Missing volume counts as 100 percent. The snapshot scales it to 0..1 and clamps, so 50
        // gives 0.5 and 130 gives 1.0.
        val volumePercent = CPMpvTrackMapper.double(properties, "volume") ?: 100.0
        // A current value of "no" is reported as null in hardwareDecode, while the raw
        // value still goes into the diagnostics map.
        val hwdec = CPMpvTrackMapper.string(properties, "hwdec-current")

        // Times go through ms(): seconds are scaled and truncated, so 12.3456 s becomes 12345 ms,
        // and negatives become 0. isBuffering is also true when paused-for-cache is set, in any
        // state. Frame-rate sources of zero or below are skipped. supportsChapterSelection needs a
        // non-null source.
        return CPPlayerSnapshot(
            backend = CPPlayerBackend.ANDROID_MPV.snapshotName,

            state = state,
            isPlaying = state == CPPlayerState.PLAYING,
            isBuffering = state == CPPlayerState.BUFFERING ||
                CPMpvTrackMapper.bool(properties, "paused-for-cache") == true,
            isLive = source?.isLive == true,

            durationMs = ms(properties, "duration"),
            positionMs = ms(properties, "time-pos"),
            bufferedPositionMs = ms(properties, "demuxer-cache-time"),
            playbackSpeed = (CPMpvTrackMapper.double(properties, "speed") ?: 1.0).toFloat(),
            volume = (volumePercent / 100.0).coerceIn(0.0, 1.0).toFloat(),
            isMuted = CPMpvTrackMapper.bool(properties, "mute") ?: false,

            videoWidth = CPMpvTrackMapper.int(properties, "width")
                ?: CPMpvTrackMapper.int(properties, "dwidth")
                ?: CPMpvTrackMapper.int(properties, "video-params/w")
                ?: 0,
            videoHeight = CPMpvTrackMapper.int(properties, "height")
                ?: CPMpvTrackMapper.int(properties, "dheight")
                ?: CPMpvTrackMapper.int(properties, "video-params/h")
                ?: 0,
            fps = listOf("container-fps", "estimated-vf-fps", "current-tracks/video/demux-fps")
                .firstNotNullOfOrNull { CPMpvTrackMapper.double(properties, it)?.takeIf { fps -> fps > 0.0 } }
                ?: videoTrack?.frameRate?.toDouble(),
            droppedFrames = CPMpvTrackMapper.int(properties, "decoder-frame-drop-count")
                ?: CPMpvTrackMapper.int(properties, "frame-drop-count")
                ?: 0,

            availableAudioTracks = audioTracks,
            availableSubtitleTracks = subtitleTracks,
            currentAudioTrack = audioTracks.firstOrNull { it.isSelected },
            currentSubtitleTrack = subtitleTracks.firstOrNull { it.isSelected },

            lastErrorCode = lastErrorCode,
            lastErrorMessage = lastErrorMessage,

            fileFormat = CPMpvTrackMapper.string(properties, "container-format"),
            videoCodec = CPMpvTrackMapper.string(properties, "video-codec"),
            videoProfile = CPMpvTrackMapper.string(properties, "current-tracks/video/codec-profile")
                ?: videoTrack?.profile,
            colorTransfer = CPMpvTrackMapper.string(properties, "video-params/gamma"),
            colorPrimaries = CPMpvTrackMapper.string(properties, "video-params/primaries"),
            dynamicRange = CPPlayerMediaInfoClassifier.dynamicRange(
                transferName = CPMpvTrackMapper.string(properties, "video-params/gamma"),
                primariesName = CPMpvTrackMapper.string(properties, "video-params/primaries"),
                codec = CPMpvTrackMapper.string(properties, "video-codec") ?: videoTrack?.codec,
                profile = CPMpvTrackMapper.string(properties, "current-tracks/video/codec-profile")
                    ?: videoTrack?.profile
            ),
            audioCodec = CPMpvTrackMapper.string(properties, "audio-codec"),
            audioProfile = CPMpvTrackMapper.string(properties, "current-tracks/audio/codec-profile")
                ?: audioTrack?.profile,
            audioChannelCount = CPMpvTrackMapper.int(properties, "current-tracks/audio/demux-channel-count")
                ?: audioTrack?.channelCount,
            audioSampleRate = CPMpvTrackMapper.int(properties, "current-tracks/audio/demux-samplerate")
                ?: audioTrack?.sampleRate,
            spatialAudioFormat = CPPlayerMediaInfoClassifier.spatialAudioFormat(
                codec = CPMpvTrackMapper.string(properties, "audio-codec") ?: audioTrack?.codec,
                profile = CPMpvTrackMapper.string(properties, "current-tracks/audio/codec-profile")
                    ?: audioTrack?.profile,
                title = CPMpvTrackMapper.string(properties, "current-tracks/audio/title")
                    ?: audioTrack?.label
            ),

            hardwareDecode = hwdec?.takeIf { it != "no" },
            backendDiagnostics = safeDiagnostics(properties),

            // Chapters: count 0 → no chapters.
            chapterCount = (CPMpvTrackMapper.int(properties, "chapter-list/count") ?: 0).coerceAtLeast(0),
            currentChapter = CPMpvTrackMapper.int(properties, "chapter") ?: -1,
            // Chapters are only offered for non-live sources in an active playback state.
            supportsChapterSelection = source != null && !source.isLive &&
                state in listOf(
                    CPPlayerState.READY,
                    CPPlayerState.PLAYING,
                    CPPlayerState.PAUSED,
                    CPPlayerState.BUFFERING
                ) &&
                (CPMpvTrackMapper.int(properties, "chapter-list/count") ?: 0) > 0
        )
    }

    /** Optional non-negative duration: numbers are seconds → ms, missing → 0. */
    private fun ms(properties: Map<String, Any?>, name: String): Long =
        ((CPMpvTrackMapper.double(properties, name) ?: 0.0) * 1000.0)
            .toLong()
            .coerceAtLeast(0L)

    /** Only a small whitelist of non-sensitive mpv states, each value cut to 80 characters. */
    private fun safeDiagnostics(properties: Map<String, Any?>): Map<String, String> =
        listOf(
            "pause",
            "core-idle",
            "eof-reached",
            "paused-for-cache",
            "current-vo",
            "current-gpu-context",
            "current-ao",
            "hwdec-current"
        ).mapNotNull { key ->
            properties[key]?.let { key to it.toString().take(80) }
        }.toMap()
}
