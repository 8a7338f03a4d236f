/*
 * Turns a CPPlayerSource into a Media3 MediaItem and MediaSource. resolve runs the steps in order:
 * it picks a type from the explicit field or the URI path, merges the request headers, builds a
 * data source factory carrying them, then picks an HLS or progressive media source.
 */
package com.jallatec.cpplayerkit

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.util.Locale

class CPPlayerSourceResolver(
    private val context: Context? = null,
) {
    /**
     * Throws IllegalArgumentException when the URI is blank; the returned headers are the same map
     * set as default request properties on the HTTP factory.
     */
    fun resolve(source: CPPlayerSource): CPResolvedSource {
        require(source.uri.isNotBlank()) { "CPPlayerSource.uri is required" }

        val type = resolveType(source)
        val headers = httpHeaders(source)
        val dataSourceFactory = dataSourceFactory(headers)
        val mediaItem = mediaItem(source, type)
        // TS and UNKNOWN share the progressive path, so only HLS gets a playlist-aware source.
        val mediaSource = when (type) {
            CPPlayerSourceType.HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            CPPlayerSourceType.PROGRESSIVE -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            CPPlayerSourceType.TS -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            CPPlayerSourceType.UNKNOWN -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        return CPResolvedSource(
            mediaItem = mediaItem,
            mediaSource = mediaSource,
            httpHeaders = headers,
            resolvedType = type,
            startPositionMs = source.startPositionMs?.coerceAtLeast(0L),
        )
    }

    /**
     * An explicit type wins; otherwise the path extension decides, compared after Locale.US
     * lowercasing.
     */
    fun resolveType(source: CPPlayerSource): CPPlayerSourceType {
        if (source.type != CPPlayerSourceType.UNKNOWN) return source.type

        // The query is not part of the path, so /live/index.M3U8?token=x still resolves to HLS; a
        // URI with no path becomes an empty string and resolves to UNKNOWN.
        val path = Uri.parse(source.uri).path.orEmpty().lowercase(Locale.US)
        return when {
            path.endsWith(".m3u8") -> CPPlayerSourceType.HLS
            path.endsWith(".m3u") -> CPPlayerSourceType.HLS
            path.endsWith(".ts") -> CPPlayerSourceType.TS
            path.endsWith(".m2ts") -> CPPlayerSourceType.TS
            path.endsWithAny(".mp4", ".m4v", ".mov", ".mkv", ".webm", ".mp3", ".aac") -> CPPlayerSourceType.PROGRESSIVE
            else -> CPPlayerSourceType.UNKNOWN
        }
    }

    /**
     * Caller headers go in first, minus blank values; non-blank userAgent, referer, origin and
     * cookies then replace any same-named header regardless of case, e.g. user-agent: A plus
     * userAgent B gives User-Agent: B.
     */
    fun httpHeaders(source: CPPlayerSource): Map<String, String> {
        val headers = linkedMapOf<String, String>()
        headers.putAll(source.headers.filterValues { it.isNotBlank() })
        source.userAgent?.takeIf { it.isNotBlank() }?.let { headers.putHeader("User-Agent", it) }
        source.referer?.takeIf { it.isNotBlank() }?.let { headers.putHeader("Referer", it) }
        source.origin?.takeIf { it.isNotBlank() }?.let { headers.putHeader("Origin", it) }
        source.cookies?.takeIf { it.isNotBlank() }?.let { headers.putHeader("Cookie", it) }
        return headers
    }

    private fun dataSourceFactory(headers: Map<String, String>): DataSource.Factory {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(headers)
            .setAllowCrossProtocolRedirects(true)
        headers["User-Agent"]?.let(httpFactory::setUserAgent)

        // With a context, DefaultDataSource wraps the HTTP factory so local and content URIs also
        // load; without one, only HTTP is served.
        return context?.let { DefaultDataSource.Factory(it, httpFactory) } ?: httpFactory
    }

    /**
     * The URI doubles as the media ID; a MIME type is set only for HLS and TS.
     */
    private fun mediaItem(source: CPPlayerSource, type: CPPlayerSourceType): MediaItem {
        val builder = MediaItem.Builder()
            .setMediaId(source.uri)
            .setUri(source.uri)
        source.title?.let { title ->
            builder.setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
        }
        when (type) {
            CPPlayerSourceType.HLS -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            CPPlayerSourceType.TS -> builder.setMimeType(MimeTypes.VIDEO_MP2T)
            CPPlayerSourceType.PROGRESSIVE,
            CPPlayerSourceType.UNKNOWN -> Unit
        }
        return builder.build()
    }

    private fun String.endsWithAny(vararg suffixes: String): Boolean {
        return suffixes.any { endsWith(it) }
    }

    // Replaces any existing header with the same name, ignoring case.
    private fun MutableMap<String, String>.putHeader(name: String, value: String) {
        // The stored name is always the spelling passed in, and in a linked map the header moves
        // to the end.
        keys.firstOrNull { it.equals(name, ignoreCase = true) }?.let { remove(it) }
        put(name, value)
    }
}
