/*
 * Enumerates the backend kinds; the tests match snapshot.backend against these exact strings, such
 * as android-media3.
 */
package com.jallatec.cpplayerkit.engine

/**
 * snapshotName is what CPPlayerSnapshot.backend reports.
 */
enum class CPPlayerBackend(val snapshotName: String) {
    UNAVAILABLE("unavailable"),
    ANDROID_MEDIA3("android-media3"),
    ANDROID_MPV("android-mpv"),
}
