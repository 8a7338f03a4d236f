/*
 * Defines the closed set of player events as data classes, so events with equal payloads compare
 * equal. Every case except PictureInPictureChanged carries a CPPlayerSnapshot.
 */
package com.jallatec.cpplayerkit

sealed class CPPlayerEvent {
    data class Ready(val snapshot: CPPlayerSnapshot) : CPPlayerEvent()
    data class StateChanged(val snapshot: CPPlayerSnapshot) : CPPlayerEvent()
    data class Progress(val snapshot: CPPlayerSnapshot) : CPPlayerEvent()
    data class BufferingChanged(val snapshot: CPPlayerSnapshot) : CPPlayerEvent()
    data class TracksChanged(val snapshot: CPPlayerSnapshot) : CPPlayerEvent()
    data class Ended(val snapshot: CPPlayerSnapshot) : CPPlayerEvent()
    /**
     * This is the only case whose snapshot may be null, so handlers cannot rely on having player
     * state when an error occurs.
     */
    data class Error(
        val errorCode: CPPlayerErrorCode,
        val message: String?,
        val snapshot: CPPlayerSnapshot?,
    ) : CPPlayerEvent()

    data class PictureInPictureChanged(
        val supported: Boolean,
        val active: Boolean,
    ) : CPPlayerEvent()
}
