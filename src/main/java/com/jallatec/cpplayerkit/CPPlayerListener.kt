/*
 * Callback interface in which every method defaults to Unit, so an implementer overrides only the
 * events it handles.
 */
package com.jallatec.cpplayerkit

interface CPPlayerListener {
    fun onReady(snapshot: CPPlayerSnapshot) = Unit

    fun onStateChanged(snapshot: CPPlayerSnapshot) = Unit

    fun onProgress(snapshot: CPPlayerSnapshot) = Unit

    fun onTracksChanged(snapshot: CPPlayerSnapshot) = Unit

    fun onFirstFrame(snapshot: CPPlayerSnapshot) = Unit

    fun onEnded(snapshot: CPPlayerSnapshot) = Unit

    /**
     * Unlike the other callbacks, the snapshot here is nullable.
     */
    fun onError(
        errorCode: CPPlayerErrorCode,
        message: String?,
        snapshot: CPPlayerSnapshot?,
    ) = Unit
}
