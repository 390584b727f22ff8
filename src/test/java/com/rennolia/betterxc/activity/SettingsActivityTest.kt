/*
 * Drives the settings screen under Robolectric through its outcomes: which preferences it shows on
 * a phone and on a TV, whether a changed setting applies at once, asks for a restart or relaunches
 * the main screen, where link, storage and devtools clicks lead, and the custom script editor's
 * round trip. Each test calls TestHost.prepare first. Each test opens activities through open so
 * that closeAll can tear them down, and reads preferences from the fragment in
 * R.id.settings_container. Started intents are popped one at a time from the application's shadow,
 * so each click that starts something is read back with nextStarted.
 */
package com.rennolia.betterxc.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.app.AppOpsManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.rennolia.betterxc.R
import com.rennolia.betterxc.TestHost
import com.rennolia.betterxc.util.DeviceInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Every controller built by open, in build order; closeAll destroys the ones a test did not
     * destroy itself.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Activities left alive would be recreated by a later test's night-mode change. */
    @After
    fun closeAll() = opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /**
     * setup runs the activity through create, start, resume and visible, so the returned
     * controller holds a shown activity; a null intent gives a plain launch.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().also { opened += it }

    private fun launch() = open(SettingsActivity::class.java)

    /**
     * Returns null when the screen left the preference out, which the phone and TV checks rely on.
     */
    private fun <T : Preference> SettingsActivity.pref(key: String): T? =
        (supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat).findPreference(key)

    /**
     * The !! makes a click on an absent preference fail the test with a NullPointerException
     * instead of passing silently.
     */
    private fun SettingsActivity.click(key: String) = pref<Preference>(key)!!.performClick()

    /**
     * Matches on the title text alone, so any showing dialog titled Restart required counts,
     * whichever activity opened it.
     */
    private fun restartDialogShown() = ShadowDialog.getShownDialogs().any {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Restart required"
    }

    /**
     * Pops the next intent started from the application context, or null when nothing more was
     * started.
     */
    private fun nextStarted() = shadowOf(TestHost.app).nextStartedActivity

    @Test
    fun screenShowsVersionWebViewAndVariantsAndKeepsTheDevicesSettings() {
        TestHost.prepare()
        launch().get().run {
            assertEquals(TestHost.VERSION, pref<Preference>("check_for_update")!!.summary)
            // The summary is the WebView package's label and version followed by its package name
            // in parentheses.
            assertEquals("Android System WebView 120.0 (com.google.android.webview)", pref<Preference>("webview_manager")!!.summary)
            pref<ListPreference>("bx_script_variant")!!.run {
                // The variant list holds exactly two values, stable first and then beta.
                assertEquals(listOf("stable", "beta"), entryValues.map { it.toString() })
                assertEquals(2, entries.size)
            }
            // On a phone the screen leaves out tv_allm and keeps remap_back_button.
            assertNull(pref("tv_allm"))
            assertNotNull(pref("remap_back_button"))
        }

        // DeviceInfo is initialised again after the leanback feature is set, so the screen built
        // next reads the TV state: the four keys below disappear and tv_allm appears.
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        DeviceInfo.init(TestHost.app)
        launch().get().run {
            for (key in listOf("force_landscape_mode", "low_battery_indicator", "screen_force_60hz", "remap_back_button")) {
                // The key is the assertion message, so a failure names the preference that was
                // still shown.
                assertNull(key, pref(key))
            }
            assertNotNull(pref("tv_allm"))
        }
    }

    @Test
    fun changesApplyAtOnceAtRestartOrAtRefresh() {
        TestHost.prepare()
        val restart = launch()
        // webview_optimize is written while the screen is open; back then shows the restart dialog
        // and the activity stays open.
        TestHost.prefs.edit().putBoolean("webview_optimize", true).commit()
        restart.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(restartDialogShown())
        assertFalse(restart.get().isFinishing)

        // A web_locale change is applied by reloading: back finishes settings and starts
        // MainActivity with the recreate extra set to true.
        val refresh = launch()
        TestHost.prefs.edit().putString("web_locale", "de-DE").commit()
        refresh.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(refresh.get().isFinishing)
        // Destroyed by the test itself, so closeAll's filter passes over this controller.
        refresh.pause().stop().destroy()
        val main = nextStarted()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("recreate", false))

        // A theme change needs no back press: committing it sets the global night mode at once.
        TestHost.prefs.edit().putString("theme", "light").commit()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        TestHost.prefs.edit().putString("theme", "dark").commit() // back to the start's mode, which is global
    }

    @Test
    fun clicksOpenLinksStorageSettingsAndDevTools() {
        TestHost.prepare()
        // Without all-files access (Robolectric grants it), so the grant button stays.
        TestHost.app.getSystemService(AppOpsManager::class.java).let { ops ->
            shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, TestHost.app.applicationInfo.uid, TestHost.app.packageName, AppOpsManager.MODE_ERRORED)
        }
        val activity = launch().get()
        // Each link preference with the URL its click must carry; keys in external open through
        // ACTION_VIEW, the rest open ExternalWebPageActivity with the URL in the url extra.
        val links = mapOf(
            "web_homepage" to "https://project.example", "web_github_android" to "https://code.example/project",
            "web_keyjs" to "https://keyjs.dev/", "web_gamepad_tester" to "https://hardwaretester.com/gamepad",
            "web_kofi" to "https://tips.example/user", "web_telegram_channel" to "https://chat.example/channel",
        )
        val external = setOf("web_github_android", "web_kofi", "web_telegram_channel")
        for ((key, url) in links) {
            activity.click(key)
            val intent = nextStarted()
            if (key in external) {
                assertEquals(key, Intent.ACTION_VIEW, intent.action)
                assertEquals(key, url, intent.dataString)
            } else {
                assertEquals(key, ExternalWebPageActivity::class.java.name, intent.component!!.className)
                assertEquals(key, url, intent.getStringExtra("url"))
            }
        }

        // The grant button is shown only because the mode was set to MODE_ERRORED above; its click
        // opens the system all-files access screen.
        activity.click("grant_storage_permission")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, nextStarted().action)

        // checkActivities(true) makes starting an activity that nothing resolves throw, so the
        // devtools click shows its fallback toast.
        shadowOf(TestHost.app).checkActivities(true)
        activity.click("webview_devtools")
        assertEquals("No WebView DevTools found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customScriptEditorSavesTrimmedAndAsksForRestart() {
        TestHost.prepare()
        // Stored with a leading blank line, indentation and trailing blank lines, so the editor
        // must trim both ends and keep one final newline.
        TestHost.prefs.edit().putString("custom_userscript", "\n  alert(1);  \n\n").commit()
        val settings = launch().get()
        settings.click("custom_userscript")
        // The click starts the editor for a result; its intent builds a separate
        // CustomUserscriptActivity below and is later passed back to receiveResult.
        val request = shadowOf(settings).nextStartedActivityForResult

        val editor = open(CustomUserscriptActivity::class.java, request.intent).get()
        val edit = editor.findViewById<EditText>(R.id.edit_userscript)
        assertEquals("alert(1);\n", edit.text.toString())
        // "  run();\n\n" must be saved as "run();\n", trimmed the same way as on load.
        edit.setText("  run();\n\n")
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_save))
        assertEquals("run();\n", TestHost.prefs.getString("custom_userscript", null))
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)

        // The two activities were built separately, so the editor's OK result is delivered by
        // hand; with it, back shows the restart dialog and settings stays open.
        shadowOf(settings).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        settings.onBackPressedDispatcher.onBackPressed()
        assertTrue(restartDialogShown())
        assertFalse(settings.isFinishing)
    }
}
