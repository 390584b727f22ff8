/*
 * Builds the settings screen from an XML preference resource, drops entries that don't apply to
 * this device, and reacts to clicks and value changes. onCreatePreferences prunes preferences by
 * TV status, display refresh rates, storage permission and API level, and trims the last script
 * variant option. Click handling opens dialogs, activities or links. onSharedPreferenceChanged is
 * registered only between onResume and onPause; it applies some changes at once and tells the host
 * whether a restart or a refresh is needed. The host activity is assumed to be a SettingsActivity
 * and is cast to it whenever state is reported.
 */
package com.rennolia.betterxc.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.rennolia.betterxc.R
import com.rennolia.betterxc.activity.CustomUserscriptActivity
import com.rennolia.betterxc.activity.SettingsActivity
import com.rennolia.betterxc.dialog.WebViewManagerDialog
import com.rennolia.betterxc.task.UpdateScriptTask
import com.rennolia.betterxc.util.CrashTracker
import com.rennolia.betterxc.util.DeviceInfo
import com.rennolia.betterxc.util.StorageUtil
import com.rennolia.betterxc.util.UiUtil
import com.rennolia.betterxc.util.Utils
import com.rennolia.betterxc.util.WebViewUtil

@Suppress("DEPRECATION")
class SettingsFragment :
    PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onCreatePreferences, so a custom_userscript click can only launch it after
     * preferences have been built.
     */
    private lateinit var startForResult: ActivityResultLauncher<Intent>

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        this.setPreferencesFromResource(R.xml.preferences, rootKey)

        // Set version name
        this.findPreference<Preference>("check_for_update")?.run {
            // The version summary is a fixed string, not read from the package info.
            this.summary = "0.24.3 (40)"
        }

        // Handle results from userscript activity
        this.startForResult =
            (activity as AppCompatActivity).registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // Only an OK result is read, and its intent is assumed present; a missing
                    // needRestart extra passes false to the activity.
                    val data = result.data!!
                    val needRestart = data.getBooleanExtra("needRestart", false)
                    (activity as SettingsActivity).needRestart = needRestart
                }
            }

        // Remove certain settings on TV
        this.preferenceManager.findPreference<PreferenceCategory>("category_general")?.run {
            // On TV, every handheld-only option is dropped. Elsewhere the TV-only ALLM option is
            // dropped instead.
            if (DeviceInfo.isAndroidTv) {
                removePreference(this, "force_landscape_mode")
                removePreference(this, "low_battery_indicator")
                removePreference(this, "screen_force_60hz")
                removePreference(this, "remap_back_button")
            } else {
                // Only offer "Force 60Hz" when the display supports higher refresh rates
                val displayModes = ContextCompat.getDisplayOrDefault(requireContext())
                    .supportedModes
                val highRefreshRateMode = displayModes.find {
                    // The comparison uses the integer part of the refresh rate. A display offering
                    // 60 and 90 Hz keeps the option (90 > 62), a 60 Hz-only display loses it, and
                    // a 62.5 Hz mode truncates to 62 and does not count.
                    it.refreshRate.toInt() > 62
                }
                if (highRefreshRateMode == null) {
                    removePreference(this, "screen_force_60hz")
                }

                removePreference(this, "tv_allm")
            }

            // Once storage access is granted, the grant button has nothing left to do, so it is
            // hidden.
            if (StorageUtil.isPermissionGranted(requireContext())) {
                removePreference(this, "grant_storage_permission")
            }

            // If the removals above left the category empty, the empty header is taken off the
            // screen as well.
            if (preferenceCount == 0) {
                preferenceScreen.removePreference(this)
            }
        }

        // Remove MaterialYou setting if API < 31
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.preferenceManager.findPreference<PreferenceCategory>("category_ui")?.run {
                // Material You dynamic colours need Android 12 (API 31), so the option is hidden
                // on older systems.
                removePreference(this, "ui_material_you")
            }
        }

        // Show current WebView provider
        this.preferenceManager.findPreference<PreferenceCategory>("category_webview")?.run {
            val pref = this.findPreference<Preference>("webview_manager")
            if (pref != null) {
                // The summary shows the provider that is active now. It is read only when the
                // screen is built, so a later change in the manager dialog is not reflected here.
                val provider = WebViewUtil.getCurrentProvider()
                pref.summary = WebViewUtil.toString(requireContext(), provider)
            }
        }

        // Remove the last script variant option
        this.preferenceManager.findPreference<PreferenceCategory>("category_userscript")?.run {
            // Entries and entryValues are trimmed the same way so that labels and stored values
            // stay paired by index.
            this.findPreference<ListPreference>("bx_script_variant")?.run {
                // Remove last entry
                this.entries = this.entries.toMutableList().apply {
                    // With three entries, lastIndex is 2 and the third entry is removed. With no
                    // entries, lastIndex is -1 and nothing is removed.
                    val lastIndex = this.size - 1
                    if (lastIndex >= 0 && lastIndex < this.size) {
                        this.removeAt(lastIndex)
                    }
                }.toTypedArray()

                // Remove last value
                this.entryValues = this.entryValues.toMutableList().apply {
                    // Same trim as above, applied to the stored values.
                    val lastIndex = this.size - 1
                    if (lastIndex >= 0 && lastIndex < this.size) {
                        this.removeAt(lastIndex)
                    }
                }.toTypedArray()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps the listener active only while the
        // screen is visible and stops it from being added twice.
        preferenceScreen.sharedPreferences!!
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences!!
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Missing keys are ignored, so removing a preference that is absent or already removed does
     * nothing.
     */
    private fun removePreference(category: PreferenceCategory, key: String) {
        category.findPreference<Preference>(key)?.run {
            category.removePreference(this)
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Handled keys return true so the default handling is skipped. Any other key falls through
        // to the superclass.
        when (preference.key) {
            "update_bx_script" -> {
                // The callback marks the page for a refresh once the script update task calls it
                // back.
                UpdateScriptTask.run(requireActivity()) {
                    val settingActivity = activity as SettingsActivity
                    settingActivity.needRefresh = true
                }
                return true
            }

            "webview_manager" -> {
                // Declared before the listener so the lambda can read it. It is assigned before
                // show(), so it is non-null by the time the dialog is dismissed.
                var dialog: WebViewManagerDialog? = null
                val onDismiss = DialogInterface.OnDismissListener {
                    val settingActivity = activity as SettingsActivity
                    settingActivity.needRestart = dialog!!.changedWebView()
                }

                dialog = WebViewManagerDialog(this.requireActivity(), preference, onDismiss)
                dialog.show()
                return true
            }

            "webview_devtools" -> {
                try {
                    // Opens the WebView developer UI through its intent action. If no installed
                    // activity handles that action, startActivity throws and a toast is shown
                    // instead.
                    startActivity(Intent("com.android.webview.SHOW_DEV_UI"))
                } catch (e: Exception) {
                    Toast.makeText(context, "No WebView DevTools found", Toast.LENGTH_SHORT)
                        .show()
                }
                return true
            }

            "grant_storage_permission" -> {
                (activity as SettingsActivity).run {
                    // The request goes through the activity's own result launcher, so the
                    // permission result is delivered to SettingsActivity rather than to this
                    // fragment.
                    StorageUtil.requestPermission(
                        this,
                        this.storageRequestResult,
                    )
                }
                return true
            }

            "custom_userscript" -> {
                val intent = Intent(context, CustomUserscriptActivity::class.java)
                // The result comes back to the callback registered in onCreatePreferences, which
                // forwards the restart flag.
                startForResult.launch(intent)
                return true
            }

            "web_homepage" -> {
                Utils.openUrl(requireContext(), "https://project.example")
                return true
            }

            "web_github_android" -> {
                Utils.openUrl(
                    requireContext(),
                    "https://code.example/project",
                    true,
                )
                return true
            }

            "web_keyjs" -> {
                Utils.openUrl(requireContext(), "https://keyjs.dev/")
                return true
            }

            "web_gamepad_tester" -> {
                Utils.openUrl(requireContext(), "https://hardwaretester.com/gamepad")
                return true
            }

            "web_kofi" -> {
                Utils.openUrl(requireContext(), "https://tips.example/user", true)
                return true
            }

            "web_telegram_channel" -> {
                Utils.openUrl(requireContext(), "https://chat.example/channel", true)
                return true
            }
        }
        // Every key not matched above, including plain value preferences, gets the default
        // handling.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key is ignored by both blocks. This first block applies side effects right away.
        key?.run {
            when (key) {
                "theme" -> UiUtil.setNightMode(sharedPreferences.getString(key, "dark")!!)

                "bx_script_variant" -> {
                    // Any variant other than local triggers a script download; an empty-string
                    // default also counts as not local.
                    if (sharedPreferences.getString(key, "") != "local") {
                        UpdateScriptTask.run(requireActivity()) {}
                    }
                }

                "webview_implementation" -> CrashTracker.reset(true)
            }
        }

        // The second block only sets flags, so a key can match both blocks. For example,
        // webview_implementation resets the crash tracker and also requests a restart.
        key?.run {
            when (key) {
                "ui_material_you", "webview_implementation", "webview_debuggable",
                "webview_optimize", "screen_force_60hz", "tv_allm",
                    -> {
                    // These settings only take effect after the app restarts.
                    val settingActivity = activity as SettingsActivity
                    settingActivity.needRestart = true
                }
                "bx_script_variant", "remap_back_button", "enable_bx_script", "custom_userscript", "web_locale",
                "web_zoom", "force_landscape_mode", "web_zoom_while_playing", "low_battery_indicator",
                    -> {
                    // These settings only need the page to be reloaded.
                    val settingActivity = activity as SettingsActivity
                    settingActivity.needRefresh = true
                }
            }
        }
    }
}
