/*
 * Holds one track's identity, type, selection flag and optional media attributes as an immutable
 * value with generated equality and copy.
 */
package com.jallatec.cpplayerkit

/**
 * Label through isSelected have no defaults and must always be passed; frameRate onward default to
 * null.
 */
data class CPPlayerTrackDescriptor(
    val id: String,
    val type: CPPlayerTrackType,
    val label: String?,
    val language: String?,
    val codec: String?,
    val bitrate: Int?,
    val width: Int?,
    val height: Int?,
    val isSelected: Boolean,
    val frameRate: Float? = null,
    val channelCount: Int? = null,
    val sampleRate: Int? = null,
    val colorTransfer: Int? = null,
    val colorPrimaries: Int? = null,
    val profile: String? = null
)
