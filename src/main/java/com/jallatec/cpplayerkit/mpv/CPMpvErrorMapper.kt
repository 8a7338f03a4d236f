/*
 * Turns native failures into public error codes: map classifies some exception types directly and
 * sends all others to mapMessage, which matches lowercase keywords in the message text.
 * publicMessage is separate: it keeps only the first line, cuts it to 240 characters, and masks
 * http(s) URLs, bearer tokens and cookie values.
 */
package com.jallatec.cpplayerkit.mpv

import com.jallatec.cpplayerkit.CPPlayerErrorCode

/**
 * Maps mpv/native failures to public [CPPlayerErrorCode] values.
 * [publicMessage] redacts URLs and credentials from native messages.
 */
object CPMpvErrorMapper {

    /**
     * The exception type wins over the message, so an IllegalArgumentException gives
     * SOURCE_INVALID whatever its text says.
     */
    fun map(error: Throwable?): CPPlayerErrorCode = when (error) {
        is UnsatisfiedLinkError -> CPPlayerErrorCode.NATIVE_LIBRARY_LOAD_FAILED
        is IllegalArgumentException -> CPPlayerErrorCode.SOURCE_INVALID
        else -> mapMessage(error?.message)
    }

    fun mapMessage(message: String?): CPPlayerErrorCode {
        // orEmpty makes a null message act like an empty one, which matches no keyword and gives
        // UNKNOWN.
        val normalized = message.orEmpty().lowercase()
        // The first matching branch wins, so "HTTP decode timeout" gives TIMEOUT, not NETWORK or
        // DECODER.
        return when {
            "timeout" in normalized -> CPPlayerErrorCode.TIMEOUT
            "network" in normalized || "http" in normalized || "tls" in normalized -> CPPlayerErrorCode.NETWORK
            "unsupported" in normalized -> CPPlayerErrorCode.SOURCE_UNSUPPORTED
            "decoder" in normalized || "decode" in normalized -> CPPlayerErrorCode.DECODER
            "render" in normalized || "surface" in normalized || "vo" in normalized -> CPPlayerErrorCode.RENDERER
            "track" in normalized -> CPPlayerErrorCode.TRACK_SELECTION_FAILED
            "no audio or video" in normalized || "loading failed" in normalized -> CPPlayerErrorCode.PLAYBACK_FAILED
            "end-file" in normalized || "load failed" in normalized || "open failed" in normalized -> CPPlayerErrorCode.PLAYBACK_FAILED
            else -> CPPlayerErrorCode.UNKNOWN
        }
    }

    /** Keeps only the first line, limits length, and redacts URLs, bearer tokens and cookies. */
    fun publicMessage(message: String?): String? = message
        ?.lineSequence()
        ?.firstOrNull()
        ?.take(240)
        ?.replace(Regex("https?://\\S+"), "https://<redacted>")
        ?.replace(Regex("(?i)Authorization:\\s*Bearer\\s+\\S+"), "Authorization: <redacted>")
        ?.replace(Regex("(?i)Cookie:\\s*\\S+"), "Cookie: <redacted>")
}
