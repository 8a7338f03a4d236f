/*
 * Turns a CPPlayerSource into mpv settings: a general option map, a separate map of start-only
 * options, and a diagnostics map that records which headers are present but none of their values.
 * Header values from source.headers and from the source's dedicated fields are cleaned and merged
 * into one map keyed by lowercase name. User-Agent and Referer then become their own mpv options,
 * and every other header is packed into http-header-fields. Hardware decoding and audio buffer
 * hints from metadata are used only if they pass a whitelist or a range check. Live HTTP(S)
 * sources get strict reconnect settings, a shorter timeout and smaller buffers.
 */
package com.jallatec.cpplayerkit.mpv

import com.jallatec.cpplayerkit.CPPlayerSource
import java.util.Locale

internal object CPMpvOptionMapper {
    fun map(source: CPPlayerSource): CPMpvMappedOptions {
        val headers = normalizedHeaders(source)
        val options = linkedMapOf<String, String>()
        val startOptions = linkedMapOf<String, String>()

        // Reads the normalized map, so a User-Agent given only in source.headers is sent too, and
        // source.userAgent overrides it.
        headers["user-agent"]
            ?.let { cleanHeaderValue(it, maxLength = 256) }
            ?.let { options["user-agent"] = it }
        // mpv spells this option "referrer", unlike the HTTP header name.
        headers["referer"]
            ?.let { options["referrer"] = it }

        // User-Agent and Referer are left out here because they already go through their own
        // options, so they are not sent twice. An empty result becomes null, and then no
        // http-header-fields entry is set.
        httpHeaderFields(headers, omittedHeaders = setOf("user-agent", "referer"))
            .ifEmpty { null }
            ?.let { options["http-header-fields"] = it }

        // Falls back to the default if the metadata value is missing, is not a String, or is not
        // in allowedHwdecValues.
        options["hwdec"] = (source.metadata["mpv.hwdec"] as? String)
            ?.takeIf { it in allowedHwdecValues }
            ?: "mediacodec,mediacodec-copy"

        (source.metadata["mpv.audio-buffer"] as? String)
            ?.takeIf { it.isAllowedAudioBuffer() }
            ?.let { options["audio-buffer"] = it }

        // Live HTTP(S) sources get ffmpeg's strict reconnect options with a single
        // retry and a shorter network timeout.
        options["stream-lavf-o"] = if (usesNativeLiveReconnect(source)) {
            // Non-live sources still get the key, but with an empty value, so both lavf keys are
            // always present.
            strictLiveStreamOptions
        } else {
            ""
        }
        options["demuxer-lavf-o"] = if (usesNativeLiveReconnect(source)) {
            strictLiveDemuxerOptions
        } else {
            ""
        }
        options["network-timeout"] = if (usesNativeLiveReconnect(source)) "10" else "60"
        options["cache"] = "yes"

        // Live playback keeps 2 seconds of cache and readahead, and on-demand playback keeps 30
        // and 10.
        if (source.isLive) {
            options["cache-secs"] = "2"
            options["demuxer-readahead-secs"] = "2"
        } else {
            options["cache-secs"] = "30"
            options["demuxer-readahead-secs"] = "10"
        }

        source.preferredAudioLanguage
            ?.takeIf { it.isNotBlank() }
            ?.let { options["alang"] = it }
        source.preferredSubtitleLanguage
            ?.takeIf { it.isNotBlank() }
            ?.let { options["slang"] = it }

        // Live sources and non-positive positions get no start. For example, 90500 ms becomes
        // "90.500" in startOptions.
        source.startPositionMs
            ?.takeIf { !source.isLive && it > 0 }
            ?.let { startOptions["start"] = mpvSeconds(it) }

        return CPMpvMappedOptions(
            options,
            startOptions,
            redactedDiagnostics(source, headers)
        )
    }

    internal fun usesNativeLiveReconnect(source: CPPlayerSource): Boolean =
        source.isLive && (
            source.uri.startsWith("http://", ignoreCase = true) ||
                source.uri.startsWith("https://", ignoreCase = true)
        )

    private val allowedHwdecValues = setOf(
        "mediacodec",
        "mediacodec-copy",
        "mediacodec,mediacodec-copy",
        "auto-safe",
        "no"
    )

    private const val strictLiveStreamOptions =
        "http_strict_reconnect=1,reconnect=1,reconnect_at_eof=1,reconnect_streamed=1," +
            "reconnect_on_network_error=1,reconnect_on_http_error=5xx,reconnect_max_retries=1," +
            "reconnect_delay_max=5,reconnect_delay_total_max=15,respect_retry_after=0"

    private const val strictLiveDemuxerOptions =
        "hls_strict_reconnect=1"

    /**
     * Later writes replace earlier ones under the same lowercase key. A "referer" entry in
     * source.headers is therefore replaced by source.referer, and "Referer" then "referer" in
     * headers keeps the last value. Entries keep the position where their key first appeared.
     */
    private fun normalizedHeaders(source: CPPlayerSource): Map<String, String> {
        val normalized = linkedMapOf<String, Pair<String, String>>()

        fun add(name: String, value: String?) {
            val cleanName = name.trim()
            val cleanValue = value?.let { cleanHeaderValue(it, maxLength = 4096) }
            // A blank name, or a value that trims to empty, is dropped.
            if (cleanName.isEmpty() || cleanValue == null) return
            normalized[cleanName.lowercase(Locale.US)] = cleanName to cleanValue
        }

        source.headers.forEach { (name, value) -> add(name, value) }
        source.userAgent?.let {
            cleanHeaderValue(it, maxLength = 256)?.let { value -> normalized["user-agent"] = "User-Agent" to value }
        }
        source.referer?.let {
            cleanHeaderValue(it)?.let { value -> normalized["referer"] = "Referer" to value }
        }
        source.origin?.let {
            cleanHeaderValue(it)?.let { value -> normalized["origin"] = "Origin" to value }
        }
        source.cookies?.let {
            cleanHeaderValue(it, maxLength = 4096)?.let { value ->
                normalized["cookie"] = "Cookie" to value
            }
        }

        // Only the values are returned, and the display names stored in the pairs are not used.
        return normalized.mapValues { it.value.second }
    }

    /**
     * Joins the headers as CRLF-terminated lines. For example, {origin: a, cookie: b=1} becomes
     * "Origin: a\r\nCookie: b=1\r\n". An empty map gives just the postfix "\r\n", which is turned
     * into "".
     */
    private fun httpHeaderFields(
        headers: Map<String, String>,
        omittedHeaders: Set<String> = emptySet()
    ): String =
        headers
            .filterKeys { it !in omittedHeaders }
            .map { (name, value) -> "${canonicalHeaderName(name)}: $value" }
            .joinToString(separator = "\r\n", postfix = "\r\n")
            .takeIf { it != "\r\n" }
            ?: ""

    /**
     * Unlisted names are title-cased per hyphen segment. For example, "x-forwarded-for" becomes
     * "X-Forwarded-For".
     */
    private fun canonicalHeaderName(lowerName: String): String =
        when (lowerName) {
            "accept" -> "Accept"
            "authorization" -> "Authorization"
            "cookie" -> "Cookie"
            "origin" -> "Origin"
            "range" -> "Range"
            "accept-language" -> "Accept-Language"
            else -> lowerName.split("-").joinToString(separator = "-") { part ->
                part.replaceFirstChar { character ->
                    if (character.isLowerCase()) character.titlecase(Locale.US) else character.toString()
                }
            }
        }

    /**
     * Holds only presence flags and a count, never header values. The scheme is the text before
     * the first colon, or "unknown" if there is no colon.
     */
    private fun redactedDiagnostics(
        source: CPPlayerSource,
        headers: Map<String, String>
    ): Map<String, Any> =
        mapOf(
            "sourceScheme" to source.uri.substringBefore(":", "unknown"),
            "hasUserAgent" to headers.containsKey("user-agent"),
            "hasReferer" to headers.containsKey("referer"),
            "hasOrigin" to headers.containsKey("origin"),
            "hasAuthorization" to headers.containsKey("authorization"),
            "hasCookie" to headers.containsKey("cookie"),
            "headerCount" to headers.size
        )

    /**
     * CR and LF are turned into spaces so that a value cannot break into extra header lines. The
     * length cap is applied after trimming.
     */
    private fun cleanHeaderValue(value: String, maxLength: Int = 1024): String? {
        val sanitized = value
            .replace('\r', ' ')
            .replace('\n', ' ')
            .trim()
        if (sanitized.isEmpty()) return null
        return sanitized.take(maxLength)
    }

    private fun mpvSeconds(milliseconds: Long): String {
        val clamped = milliseconds.coerceAtLeast(0)
        // Pads the millisecond part to three digits. For example, 5007 becomes "5.007" and 12000
        // becomes "12.000".
        return "${clamped / 1_000}.${(clamped % 1_000).toString().padStart(3, '0')}"
    }

    /**
     * Text that is not a number fails the check, and the bounds 0.1 and 2.0 are inclusive.
     */
    private fun String.isAllowedAudioBuffer(): Boolean =
        toDoubleOrNull()?.let { it in 0.1..2.0 } == true
}
