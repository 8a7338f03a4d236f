/*
 * Video dynamic range kinds, each carrying a display label.
 */
package com.jallatec.cpplayerkit

enum class CPPlayerDynamicRange(val label: String) {
    SDR("SDR"),
    HDR10("HDR10"),
    HLG("HLG"),
    DOLBY_VISION("Dolby Vision")
}
