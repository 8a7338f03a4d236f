package com.jallatec.cpplayerkit.mpv

/**
 * Builder for mpv command arrays; each entry of [args] is one command argument.
 */
data class CPMpvCommand(
    val args: List<String>
) {
    companion object {
        /** Loads [uri]; non-empty [loadOptions] are joined with `,` and passed after `replace -1`. */
        fun loadFile(uri: String, loadOptions: Map<String, String> = emptyMap()): CPMpvCommand {
            val options = loadOptions.entries.joinToString(",") { (k, v) -> "$k=${escapeOptionValue(v)}" }
            // An empty options map sends the plain two-argument form.
            return if (options.isEmpty()) CPMpvCommand(listOf("loadfile", uri))
            else CPMpvCommand(listOf("loadfile", uri, "replace", "-1", options))
        }

        /** Seek to an absolute position; mpv times are seconds, SDK positions are ms. */
        fun seekAbsolute(positionMs: Long): CPMpvCommand = CPMpvCommand(
            listOf("seek", (positionMs.coerceAtLeast(0L) / 1000.0).toString(), "absolute", "exact")
        )

        /**
         * Backslashes are doubled before commas are escaped; in the other order the backslash
         * added before each comma would itself be doubled. Example: `a\,b` becomes `a\\\,b`.
         */
        private fun escapeOptionValue(value: String): String =
            value.replace("\\", "\\\\").replace(",", "\\,")
    }
}
