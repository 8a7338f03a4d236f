/*
 * Describes one playable stream: its URI, an optional forced type, HTTP request details, display
 * title, start position and preferred audio and subtitle languages.
 */
package com.jallatec.cpplayerkit

data class CPPlayerSource(
    val uri: String,
    val type: CPPlayerSourceType = CPPlayerSourceType.UNKNOWN,
    val headers: Map<String, String> = emptyMap(),
    val userAgent: String? = null,
    val referer: String? = null,
    val origin: String? = null,
    val cookies: String? = null,
    val title: String? = null,
    val isLive: Boolean = false,
    val startPositionMs: Long? = null,
    val preferredAudioLanguage: String? = null,
    val preferredSubtitleLanguage: String? = null,
    val metadata: Map<String, String> = emptyMap(),
)
