/*
 * Result of resolving a source: Media3 item and source, request headers, detected type and
 * optional start position.
 */
package com.jallatec.cpplayerkit

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource

data class CPResolvedSource(
    val mediaItem: MediaItem,
    val mediaSource: MediaSource,
    val httpHeaders: Map<String, String>,
    val resolvedType: CPPlayerSourceType,
    val startPositionMs: Long?
)
