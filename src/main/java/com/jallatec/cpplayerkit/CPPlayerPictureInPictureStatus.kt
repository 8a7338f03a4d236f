/*
 * What capability reports about Picture in Picture support.
 */
package com.jallatec.cpplayerkit

enum class CPPlayerPictureInPictureStatus {
    SUPPORTED,
    NOT_SUPPORTED,
    ACTIVITY_REQUIRED
}
