/*
 * Carries the caller's engine choice to CPPlayerEngineFactory.create; a controller built without
 * one behaves as AUTO.
 */
package com.jallatec.cpplayerkit.engine

/**
 * AUTO takes libmpv when it is usable and Media3 otherwise; MPV takes libmpv or nothing.
 */
enum class CPPlayerEnginePreference {
    AUTO,
    MPV,
}
