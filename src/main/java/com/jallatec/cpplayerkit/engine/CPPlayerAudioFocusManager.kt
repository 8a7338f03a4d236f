/*
 * Holds a single AudioFocusRequest for media playback. request asks the system for full focus, and
 * abandon hands it back. A focus loss reported to the listener clears the held flag and then runs
 * the callback set by setOnFocusLost. request and abandon are synchronized and make no system call
 * when the held flag already matches.
 */
package com.jallatec.cpplayerkit.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Holds media audio focus for one engine while it plays. A loss of focus, transient or not, calls
 * the callback given to setOnFocusLost.
 */
internal class CPPlayerAudioFocusManager(context: Context) {
    /**
     * When no audio service is returned this is null, so request always yields false and nothing
     * is ever held.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    private var onFocusLost: (() -> Unit)? = null
    private var held = false
    /**
     * Built once, so abandon passes the system the same request object that request registered.
     */
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
        )
        .setOnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS ||
                change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
            ) {
                // Cleared before the callback runs, so a request made from inside it asks the
                // system again instead of returning early.
                held = false
                onFocusLost?.invoke()
            }
        }
        .build()

    fun setOnFocusLost(callback: () -> Unit) {
        onFocusLost = callback
    }

    @Synchronized
    fun request(): Boolean {
        if (held) return true
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED leaves held false.
        held = audioManager?.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return held
    }

    @Synchronized
    fun abandon() {
        if (!held) return
        held = false
        audioManager?.abandonAudioFocusRequest(request)
    }
}
