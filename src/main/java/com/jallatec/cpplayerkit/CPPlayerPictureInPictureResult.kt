/*
 * Outcome of an enter or update call, with an optional message.
 */
package com.jallatec.cpplayerkit

data class CPPlayerPictureInPictureResult(
    val status: CPPlayerPictureInPictureResultStatus,
    val message: String? = null
) {
    companion object {
        /**
         * Maps a capability that ruled out Picture in Picture to the matching result status and
         * keeps its message. SUPPORTED has no result status of its own, so it maps to FAILED.
         */
        internal fun fromCapability(
            capability: CPPlayerPictureInPictureCapability
        ): CPPlayerPictureInPictureResult {
            val status = when (capability.status) {
                CPPlayerPictureInPictureStatus.ACTIVITY_REQUIRED ->
                    CPPlayerPictureInPictureResultStatus.ACTIVITY_REQUIRED
                CPPlayerPictureInPictureStatus.NOT_SUPPORTED ->
                    CPPlayerPictureInPictureResultStatus.NOT_SUPPORTED
                CPPlayerPictureInPictureStatus.SUPPORTED ->
                    CPPlayerPictureInPictureResultStatus.FAILED
            }
            return CPPlayerPictureInPictureResult(status, capability.message)
        }
    }
}
