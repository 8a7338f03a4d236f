/*
 * An immutable bundle of two string option maps and a diagnostics map, with value equality from
 * the data class.
 */
package com.jallatec.cpplayerkit.mpv

internal data class CPMpvMappedOptions(
    val options: Map<String, String>,
    val loadOptions: Map<String, String>,
    val redactedDiagnostics: Map<String, Any?>,
)
