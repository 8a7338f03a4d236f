/*
 * Lists the playback lifecycle states, from idle through ended or failed.
 */
package com.jallatec.cpplayerkit

enum class CPPlayerState {
    IDLE,
    LOADING,
    READY,
    BUFFERING,
    PLAYING,
    PAUSED,
    ENDED,
    FAILED,
}
