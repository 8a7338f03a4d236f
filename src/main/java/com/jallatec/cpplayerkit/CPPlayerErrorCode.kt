/*
 * Backend-neutral error categories passed to listeners' onError; CPPlayerErrorMapper maps Media3
 * failures onto them.
 */
package com.jallatec.cpplayerkit

enum class CPPlayerErrorCode {
    UNKNOWN,
    BACKEND_UNAVAILABLE,
    NATIVE_LIBRARY_LOAD_FAILED,
    MPV_INITIALIZATION_FAILED,
    SOURCE_INVALID,
    SOURCE_UNSUPPORTED,
    NETWORK,
    TIMEOUT,
    DECODER,
    DRM_UNSUPPORTED,
    TRACK_SELECTION_FAILED,
    RENDERER,
    PLAYBACK_FAILED,
    PICTURE_IN_PICTURE_UNSUPPORTED
}
