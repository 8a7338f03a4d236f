/*
 * Holds one reading of a media player's state as a value: playback status and timing, volume,
 * video size and frame counts, audio and subtitle tracks, the last error, codec and color details,
 * and backend capability flags. Its defaults describe a player with nothing loaded: backend
 * "unavailable", state IDLE, zero times, speed and volume 1. As a data class it gets value
 * equality and copy(), so an updated reading can be built from an old one with only changed fields
 * replaced.
 */
package com.jallatec.cpplayerkit

/**
 * The default currentChapter of -1 sits beside a chapterCount of 0, so the index does not point at
 * any chapter. Each capability flag defaults to false while its related value keeps a neutral
 * default: delays of 0.0 and videoUpscaling "default". All stream and codec details default to
 * null.
 */
data class CPPlayerSnapshot(
    val backend: String = "unavailable",
    val state: CPPlayerState = CPPlayerState.IDLE,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isLive: Boolean = false,
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val bufferedPositionMs: Long = 0,
    val playbackSpeed: Float = 1f,
    val volume: Float = 1f,
    val isMuted: Boolean = false,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val fps: Double? = null,
    val droppedFrames: Int = 0,
    val availableAudioTracks: List<CPPlayerTrack> = emptyList(),
    val availableSubtitleTracks: List<CPPlayerTrack> = emptyList(),
    val currentAudioTrack: CPPlayerTrack? = null,
    val currentSubtitleTrack: CPPlayerTrack? = null,
    val lastErrorCode: CPPlayerErrorCode? = null,
    val lastErrorMessage: String? = null,
    val fileFormat: String? = null,
    val videoCodec: String? = null,
    val videoProfile: String? = null,
    val colorTransfer: String? = null,
    val colorPrimaries: String? = null,
    val dynamicRange: CPPlayerDynamicRange? = null,
    val audioCodec: String? = null,
    val audioProfile: String? = null,
    val audioChannelCount: Int? = null,
    val audioSampleRate: Int? = null,
    val spatialAudioFormat: String? = null,
    val hardwareDecode: String? = null,
    val backendDiagnostics: Map<String, String> = emptyMap(),
    val supportsTimingOffsets: Boolean = false,
    val audioDelayMs: Double = 0.0,
    val subtitleDelayMs: Double = 0.0,
    val chapterCount: Int = 0,
    val currentChapter: Int = -1,
    val supportsChapterSelection: Boolean = false,
    val supportsVideoUpscaling: Boolean = false,
    val videoUpscaling: String = "default",
)
