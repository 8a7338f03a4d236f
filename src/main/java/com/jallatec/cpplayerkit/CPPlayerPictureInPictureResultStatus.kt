/*
 * Every outcome that enter or update can report to the caller.
 */
package com.jallatec.cpplayerkit

enum class CPPlayerPictureInPictureResultStatus {
    ENTERED,
    UPDATED,
    ALREADY_ACTIVE,
    NOT_SUPPORTED,
    ACTIVITY_REQUIRED,
    FAILED
}
