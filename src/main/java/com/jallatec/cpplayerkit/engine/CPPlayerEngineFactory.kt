/*
 * Picks the engine for a controller from the API level, whether the libmpv libraries load, and the
 * caller's preference.
 */
package com.jallatec.cpplayerkit.engine

import android.content.Context
import android.os.Build
import com.jallatec.cpplayerkit.mpv.CPMpvLib

object CPPlayerEngineFactory {
    /**
     * libmpv is usable on API 26 and above once its native libraries load, the same test as the
     * view manager's mpvAvailable.
     */
    fun create(context: Context, preference: CPPlayerEnginePreference): CPPlayerEngine {
        val mpvUsable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CPMpvLib.isAvailable()
        // libmpv wins whenever it is usable, whatever the preference. Otherwise MPV gets an engine
        // whose load fails with BACKEND_UNAVAILABLE, and AUTO falls back to Media3.
        return when {
            mpvUsable -> MpvCPPlayerEngine(context)
            preference == CPPlayerEnginePreference.MPV -> UnavailableCPPlayerEngine()
            else -> Media3CPPlayerEngine(context)
        }
    }
}
