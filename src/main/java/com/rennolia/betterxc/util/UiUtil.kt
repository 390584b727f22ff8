/*
 * Maps a theme string to an AppCompat night mode and applies it app-wide; only "light" and "dark"
 * are matched, any other text follows the system.
 */
package com.rennolia.betterxc.util

import androidx.appcompat.app.AppCompatDelegate

class UiUtil {
    companion object {
        fun setNightMode(theme: String) {
            val nightMode = when (theme) {
                ThemeMode.LIGHT.value -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeMode.DARK.value -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            AppCompatDelegate.setDefaultNightMode(nightMode)
        }
    }
}
