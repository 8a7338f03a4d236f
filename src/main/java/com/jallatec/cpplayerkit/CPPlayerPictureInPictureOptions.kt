/*
 * Caller settings for Picture in Picture: 16:9 with seamless resize by default.
 */
package com.jallatec.cpplayerkit

data class CPPlayerPictureInPictureOptions(
    val aspectRatioWidth: Int = 16,
    val aspectRatioHeight: Int = 9,
    val autoEnterEnabled: Boolean = false,
    val seamlessResizeEnabled: Boolean = true
)
