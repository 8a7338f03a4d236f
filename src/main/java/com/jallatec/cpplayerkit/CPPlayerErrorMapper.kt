package com.jallatec.cpplayerkit

import androidx.media3.common.PlaybackException

object CPPlayerErrorMapper {
    /**
     * Null and unrecognised throwables map to UNKNOWN.
     */
    fun map(error: Throwable?): CPPlayerErrorCode = when (error) {
        is PlaybackException -> mapPlaybackException(error)
        is IllegalArgumentException -> CPPlayerErrorCode.SOURCE_INVALID
        else -> CPPlayerErrorCode.UNKNOWN
    }

    /**
     * Keeps only the first line, cut to 240 characters before redaction, so replacements can
     * change the final length. A null message yields null.
     */
    fun publicMessage(error: Throwable?): String? = error
        ?.message
        ?.lineSequence()
        ?.firstOrNull()
        ?.take(240)
        ?.replace(Regex("https?://\\S+"), "https://<redacted>")
        ?.replace(Regex("(?i)Authorization:\\s*Bearer\\s+\\S+"), "Authorization: <redacted>")
        ?.replace(Regex("(?i)Cookie:\\s*\\S+"), "Cookie: <redacted>")

    // Raw Media3 PlaybackException error codes
    private fun mapPlaybackException(error: PlaybackException): CPPlayerErrorCode = when (error.errorCode) {
        // Codes not listed below map to PLAYBACK_FAILED.
        2000, 2001, 2003, 2004, 2007 -> CPPlayerErrorCode.NETWORK
        1003, 2002 -> CPPlayerErrorCode.TIMEOUT
        -3, 2005 -> CPPlayerErrorCode.SOURCE_INVALID
        4001, 4002, 4003, 4006 -> CPPlayerErrorCode.DECODER
        6000, 6001 -> CPPlayerErrorCode.DRM_UNSUPPORTED
        -6, 3003, 3004, 4004, 4005 -> CPPlayerErrorCode.SOURCE_UNSUPPORTED
        5001, 5002, 5003, 5004, 7000, 7001 -> CPPlayerErrorCode.RENDERER
        else -> CPPlayerErrorCode.PLAYBACK_FAILED
    }
}
