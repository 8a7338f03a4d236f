/*
 * Turns throwables into a CPPlayerErrorCode and a short, redacted message for callers. A
 * PlaybackException is classified by its errorCode and an IllegalArgumentException counts as an
 * invalid source. Any other throwable, including null, maps to UNKNOWN.
 */
package com.jallatec.cpplayerkit

import androidx.media3.common.PlaybackException

object CPPlayerErrorMapper {
    fun map(error: Throwable?): CPPlayerErrorCode = when (error) {
        is PlaybackException -> mapPlaybackException(error)
        is IllegalArgumentException -> CPPlayerErrorCode.SOURCE_INVALID
        else -> CPPlayerErrorCode.UNKNOWN
    }

    /**
     * Keeps only the first line, cut to 240 characters before redaction. Any http or https URL is
     * then replaced up to the next whitespace, along with a bearer token after an Authorization
     * header and the first token after Cookie:, matched case-insensitively. A null error or a null
     * message yields null.
     */
    fun publicMessage(error: Throwable?): String? = error
        ?.message
        ?.lineSequence()
        ?.firstOrNull()
        ?.take(240)
        ?.replace(Regex("https?://\\S+"), "https://<redacted>")
        ?.replace(Regex("(?i)Authorization:\\s*Bearer\\s+\\S+"), "Authorization: <redacted>")
        ?.replace(Regex("(?i)Cookie:\\s*\\S+"), "Cookie: <redacted>")

    /**
     * Media3 codes are grouped by cause. Any code not listed here, including other IO errors,
     * becomes PLAYBACK_FAILED.
     */
    private fun mapPlaybackException(error: PlaybackException): CPPlayerErrorCode = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> CPPlayerErrorCode.NETWORK
        PlaybackException.ERROR_CODE_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> CPPlayerErrorCode.TIMEOUT
        PlaybackException.ERROR_CODE_BAD_VALUE,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> CPPlayerErrorCode.SOURCE_INVALID
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> CPPlayerErrorCode.DECODER
        // An unspecified DRM error is also reported as DRM_UNSUPPORTED.
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> CPPlayerErrorCode.DRM_UNSUPPORTED
        // A format that exceeds the device decoder's capabilities counts as unsupported content
        // rather than a decoder failure.
        PlaybackException.ERROR_CODE_NOT_SUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> CPPlayerErrorCode.SOURCE_UNSUPPORTED
        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED,
        PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED,
        PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED -> CPPlayerErrorCode.RENDERER
        else -> CPPlayerErrorCode.PLAYBACK_FAILED
    }
}
