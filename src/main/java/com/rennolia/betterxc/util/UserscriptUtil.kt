/*
 * Builds the JavaScript to inject from shared preferences. With the main script disabled it
 * returns only the custom script. Otherwise it loads the main script, fills placeholders in an
 * asset script with the BxFlags JSON and the back-button setting, and inserts the custom and
 * additional code at a marker. A null result means the main script was absent and a download was
 * started that recreates the activity when it ends.
 */
package com.rennolia.betterxc.util

import androidx.preference.PreferenceManager

import com.rennolia.betterxc.activity.MainActivity
import com.rennolia.betterxc.data.BxFlags
import com.rennolia.betterxc.task.UpdateScriptTask
import com.squareup.moshi.Moshi

class UserscriptUtil {
    companion object {
        fun setup(activity: MainActivity, bxFlags: BxFlags): String? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val customScript = prefs.getString("custom_userscript", "")
            if (!prefs.getBoolean("enable_bx_script", true)) {
                return customScript ?: ""
            }

            val mainScript = (if (prefs.getString("bx_script_variant", "stable") == "local") {
                Utils.readAssetText(activity, "userscripts/test.user.js")
            } else {
                null
            }) ?: Utils.readInternalFile(activity, "userscripts/better-xcloud.user.js")

            // Update userscript if it doesn't exist
            if (mainScript == null) {
                UpdateScriptTask.run(activity) {
                    // Re-create activity after the update
                    activity.recreate()
                }
                return null
            }

            val additionalScript = Utils.readAssetText(activity, "userscripts/additional.user.js")!!
            val bxFlagsString = Moshi.Builder().build()
                .adapter(BxFlags::class.java)
                .toJson(bxFlags)

            // BX_FLAGS becomes JSON text and REMAP_BACK_BUTTON becomes "true" or "false".
            val finalAdditionalScript = additionalScript
                .replace("[[BX_FLAGS]]", bxFlagsString)
                .replace("[[REMAP_BACK_BUTTON]]", prefs.getBoolean("remap_back_button", false).toString())

            // The custom script goes before the additional code with ";\n" between them, so custom
            // text "a()" becomes "a();\n" and cannot run into the next statement.
            return mainScript.replace(
                "/* ADDITIONAL CODE */",
                if (customScript != null) "$customScript;\n$finalAdditionalScript" else finalAdditionalScript
            )
        }
    }
}
