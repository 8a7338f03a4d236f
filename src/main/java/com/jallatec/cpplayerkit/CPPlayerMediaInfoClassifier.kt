package com.jallatec.cpplayerkit

import androidx.media3.common.C

/**
 * Heuristic classification of dynamic range and spatial audio formats from codec,
 * profile and color metadata.
 */
object CPPlayerMediaInfoClassifier {
    fun dynamicRange(
        colorTransfer: Int? = null,
        transferName: String? = null,
        primariesName: String? = null,
        codec: String? = null,
        profile: String? = null,
    ): CPPlayerDynamicRange? {
        val codecText = listOfNotNull(codec, profile).joinToString(" ").lowercase()
        // Checked before the numeric transfer, so a codec or profile naming Dolby Vision wins even
        // when colorTransfer is ST2084 (PQ).
        if (codecText.containsAny("dolby vision", "dovi", "dvhe", "dvh1")) {
            return CPPlayerDynamicRange.DOLBY_VISION
        }
        // Media3 color transfer ids: ST2084 is PQ, and SDR and gamma 2.2 are SDR curves.
        when (colorTransfer) {
            C.COLOR_TRANSFER_ST2084 -> return CPPlayerDynamicRange.HDR10
            C.COLOR_TRANSFER_HLG -> return CPPlayerDynamicRange.HLG
            C.COLOR_TRANSFER_SDR, C.COLOR_TRANSFER_GAMMA_2_2 -> return CPPlayerDynamicRange.SDR
        }
        // Null names become empty strings and match nothing, so the result falls through to null.
        val transfer = transferName.orEmpty().lowercase()
        val primaries = primariesName.orEmpty().lowercase()
        return when {
            transfer.contains("smpte2084") || transfer == "pq" || transfer.contains("perceptual quantizer") ->
                CPPlayerDynamicRange.HDR10
            transfer.contains("arib-std-b67") || transfer.contains("hlg") -> CPPlayerDynamicRange.HLG
            // Primaries only decide SDR once the transfer name matched neither PQ nor HLG.
            transfer.containsAny("bt.1886", "bt1886", "gamma2.2", "gamma2.8", "srgb") ||
                primaries.containsAny("bt.709", "bt709", "bt.601", "smpte170") -> CPPlayerDynamicRange.SDR
            else -> null
        }
    }

    fun spatialAudioFormat(codec: String?, profile: String?, title: String?): String? {
        // Case-insensitive substring match over all fields, so title "English ATMOS 7.1" yields
        // "Dolby Atmos".
        val text = listOfNotNull(codec, profile, title).joinToString(" ").lowercase()
        return when {
            text.containsAny("atmos", "e-ac-3 joc", "eac3 joc", "dolby digital plus joc") -> "Dolby Atmos"
            text.containsAny("dts:x", "dtsx") -> "DTS:X"
            text.containsAny("mpeg-h", "mpegh") -> "MPEG-H 3D Audio"
            else -> null
        }
    }

    private fun String.containsAny(vararg needles: String): Boolean = needles.any { contains(it) }
}
