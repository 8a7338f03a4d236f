/*
 * Pairs a picture-in-picture status with an optional message that defaults to null.
 */
package com.jallatec.cpplayerkit

data class CPPlayerPictureInPictureCapability(
    val status: CPPlayerPictureInPictureStatus,
    val message: String? = null,
)
