/*
 * Adapts mpv's event observer interface to three callbacks: property changes, event ids and
 * end-of-file reports pass straight through, and without an end-file handler a file end reaches
 * onEvent as END_FILE.
 */
package com.jallatec.cpplayerkit.mpv

internal class CPMpvEventLoop(
    private val onEvent: (Int) -> Unit,
    private val onPropertyChanged: (String) -> Unit,
    private val onEndFile: (Int, Int, String) -> Unit = { _, _, _ -> onEvent(CPMpvLib.MpvEvent.END_FILE) },
) : CPMpvLib.EventObserver {

    override fun eventProperty(property: String) {
        onPropertyChanged(property)
    }

    override fun event(eventId: Int) {
        onEvent(eventId)
    }

    override fun endFile(reason: Int, error: Int, message: String) {
        onEndFile(reason, error, message)
    }
}
