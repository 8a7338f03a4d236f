/*
 * Builds a CPPlayerSnapshot from a Media3 Player and accepts a null player. Tracks come from
 * CPPlayerTrackMapper and are split by type. A video track and an audio track are chosen and
 * passed to CPPlayerMediaInfoClassifier to derive dynamic range and spatial audio. Explicit volume
 * and mute arguments take priority over what the player reports.
 */
package com.jallatec.cpplayerkit

import androidx.media3.common.C
import androidx.media3.common.Player
import com.jallatec.cpplayerkit.engine.CPPlayerBackend

object CPPlayerDiagnostics {
    fun snapshot(
        player: Player?,
        state: CPPlayerState,
        source: CPPlayerSource? = null,
        lastErrorCode: CPPlayerErrorCode? = null,
        lastErrorMessage: String? = null,
        volume: Float? = null,
        isMuted: Boolean? = null
    ): CPPlayerSnapshot {
        val tracks = CPPlayerTrackMapper.map(player?.currentTracks)
        val audioTracks = tracks.filter { it.type == CPPlayerTrackType.AUDIO }
        val subtitleTracks = tracks.filter { it.type == CPPlayerTrackType.SUBTITLE }
        // The selected video track is preferred; otherwise the first video track supplies the
        // frame rate and codec fields.
        val videoTrack = tracks.firstOrNull { it.type == CPPlayerTrackType.VIDEO && it.isSelected }
            ?: tracks.firstOrNull { it.type == CPPlayerTrackType.VIDEO }
        // Codec fields fall back to the first audio track, while currentAudioTrack stays null
        // when nothing is selected.
        val audioTrack = audioTracks.firstOrNull { it.isSelected } ?: audioTracks.firstOrNull()
        val videoSize = player?.videoSize
        // With no player, isPlaying follows state == PLAYING, volume is 1 and isMuted is false,
        // because null == 0f is false. Buffering holds if either the given state or the player
        // says so. Non-positive video dimensions become 0.
        return CPPlayerSnapshot(
            backend = CPPlayerBackend.ANDROID_MEDIA3.snapshotName,
            state = state,
            isPlaying = player?.isPlaying ?: (state == CPPlayerState.PLAYING),
            isBuffering = state == CPPlayerState.BUFFERING || player?.playbackState == Player.STATE_BUFFERING,
            isLive = source?.isLive ?: false,
            durationMs = player?.duration.safeMs(),
            positionMs = player?.currentPosition.safeMs(),
            bufferedPositionMs = player?.bufferedPosition.safeMs(),
            playbackSpeed = player?.playbackParameters?.speed ?: 1f,
            volume = volume ?: player?.volume ?: 1f,
            isMuted = isMuted ?: (player?.volume == 0f),
            videoWidth = videoSize?.width?.takeIf { it > 0 } ?: 0,
            videoHeight = videoSize?.height?.takeIf { it > 0 } ?: 0,
            fps = videoTrack?.frameRate?.toDouble(),
            availableAudioTracks = audioTracks,
            availableSubtitleTracks = subtitleTracks,
            currentAudioTrack = audioTracks.firstOrNull { it.isSelected },
            currentSubtitleTrack = subtitleTracks.firstOrNull { it.isSelected },
            lastErrorCode = lastErrorCode,
            lastErrorMessage = lastErrorMessage,
            videoCodec = videoTrack?.codec,
            videoProfile = videoTrack?.profile,
            dynamicRange = CPPlayerMediaInfoClassifier.dynamicRange(
                colorTransfer = videoTrack?.colorTransfer,
                codec = videoTrack?.codec,
                profile = videoTrack?.profile
            ),
            audioCodec = audioTrack?.codec,
            audioProfile = audioTrack?.profile,
            audioChannelCount = audioTrack?.channelCount,
            audioSampleRate = audioTrack?.sampleRate,
            spatialAudioFormat = CPPlayerMediaInfoClassifier.spatialAudioFormat(audioTrack?.codec, audioTrack?.profile, audioTrack?.label)
        )
    }

    /**
     * Null, C.TIME_UNSET and negative times all read as 0, so a stream whose duration is unknown
     * reports durationMs = 0.
     */
    private fun Long?.safeMs(): Long = if (this == null || this == C.TIME_UNSET || this < 0) 0L else this
}
