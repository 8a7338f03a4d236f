package com.jallatec.cpplayerkit

/**
 * Representation of a player track.
 */
data class CPPlayerTrack(
    val id: String,
    val type: CPPlayerTrackType,
    val label: String? = null,
    val language: String? = null,
    val codec: String? = null,
    val bitrate: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val isSelected: Boolean = false,
    val frameRate: Float? = null,
    val channelCount: Int? = null,
    val sampleRate: Int? = null,
    val colorTransfer: Int? = null,
    val colorPrimaries: Int? = null,
    val profile: String? = null
)
