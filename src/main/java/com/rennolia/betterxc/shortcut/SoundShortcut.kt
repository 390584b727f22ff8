/*
 * Adjusts the media stream volume through the system audio service and shows the volume UI;
 * raising and lowering also play a feedback sound, toggling mute does not. Each call does nothing
 * if the audio service is unavailable.
 */
package com.rennolia.betterxc.shortcut

import android.content.Context
import android.media.AudioManager

import androidx.core.content.ContextCompat

class SoundShortcut {
    companion object {
        fun toggleMute(context: Context) {
            val manager = ContextCompat.getSystemService(context, AudioManager::class.java)
            manager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
        }

        fun increaseVolume(context: Context) {
            adjustVolume(context, AudioManager.ADJUST_RAISE)
        }

        fun decreaseVolume(context: Context) {
            adjustVolume(context, AudioManager.ADJUST_LOWER)
        }

        /**
         * direction is an AudioManager adjustment constant.
         */
        private fun adjustVolume(context: Context, direction: Int) {
            val manager = ContextCompat.getSystemService(context, AudioManager::class.java)
            manager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI or AudioManager.FLAG_PLAY_SOUND)
        }
    }
}
