/*
 * Track kinds exposed to callers; Media3 text tracks become SUBTITLE.
 */
package com.jallatec.cpplayerkit

enum class CPPlayerTrackType {
    AUDIO,
    VIDEO,
    SUBTITLE
}
