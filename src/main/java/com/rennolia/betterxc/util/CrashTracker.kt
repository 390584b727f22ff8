/*
 * Keeps a persistent crash counter in default SharedPreferences: init loads the preferences,
 * increase adds one, reset zeroes it, and hasCrashes reports whether five or more were recorded.
 * init must run before any other call, since the others use the lateinit preferences.
 */
package com.rennolia.betterxc.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

class CrashTracker {
    companion object {
        private const val PREF_KEY: String = "crashes"

        private lateinit var sharedPref: SharedPreferences
        private var isWorking: Boolean = false
        private var initialized: Boolean = false

        fun init(context: Context) {
            if (initialized) {
                return
            }

            sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        }

        fun increase() {
            // Reads the stored count, or 0 if absent, and writes it plus one asynchronously via
            // apply.
            val editor: SharedPreferences.Editor = sharedPref.edit()
            editor.putInt(PREF_KEY, sharedPref.getInt(PREF_KEY, 0) + 1)
            editor.apply()

            Log.i("CRASH", sharedPref.getInt(PREF_KEY, 0).toString())
        }

        fun reset(force: Boolean = false) {
            if (!force && isWorking) {
                return
            }

            // After the first reset, later calls without force return early.
            isWorking = true
            Log.i("CRASH", "RESET")

            val editor: SharedPreferences.Editor = sharedPref.edit()
            editor.putInt(PREF_KEY, 0)
            editor.apply()
        }

        // Five or more recorded crashes count as crashing
        fun hasCrashes(): Boolean {
            return sharedPref.getInt(PREF_KEY, 0) >= 5
        }
    }
}
