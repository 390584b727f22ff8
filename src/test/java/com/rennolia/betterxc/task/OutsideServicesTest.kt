/*
 * The download jobs against the outside-services stand-in: the script update from the settings
 * (beta branch and stable release), the in-app browser's script install, the app update check,
 * the game shortcut icon job, and a beta branch lookup and a script download that fail.
 */
package com.rennolia.betterxc.task

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.rennolia.betterxc.R
import com.rennolia.betterxc.TestHost
import com.rennolia.betterxc.activity.ExternalWebPageActivity
import com.rennolia.betterxc.activity.MainActivity
import com.rennolia.betterxc.activity.SettingsActivity
import com.rennolia.betterxc.fragment.SettingsFragment
import com.rennolia.betterxc.worker.CheckUpdateWorker
import com.rennolia.betterxc.worker.GetGameShortcutIconWorker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class OutsideServicesTest {
    /**
     * Root of the data the outside-services server reads, taken from the stubs.data system
     * property; withoutData swaps the property for the length of a block.
     */
    private val data = File(System.getProperty("stubs.data", "stubs/data"))
    /**
     * Path under data that holds the script's branch and release files.
     */
    private val scripts = "github/example-dev/better-xcloud"

    /**
     * The text the server sends for path, to compare a stored script against.
     */
    private fun served(path: String) = data.resolve(path).readText()

    /**
     * The installed script as written under the app's files directory.
     */
    private fun script() = File(TestHost.app.filesDir, "userscripts/better-xcloud.user.js").readText()

    /** Runs block with the stand-in serving a copy of its data without path. */
    private fun withoutData(path: String, block: () -> Unit) {
        // A fresh copy is made on each call, so deleting path never touches the shared data.
        val copy = Files.createTempDirectory("stubs-data").toFile()
        data.copyRecursively(copy, true)
        copy.resolve(path).deleteRecursively()
        // Set before block runs so requests made inside it read the copy; the finally restores the
        // original path and deletes the copy even when block fails.
        System.setProperty("stubs.data", copy.path)
        try {
            block()
        } finally {
            System.setProperty("stubs.data", data.path)
            copy.deleteRecursively()
        }
    }

    /**
     * The last showing AlertDialog titled with the update_available string, or null when none is
     * showing.
     */
    private fun updateDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() ==
            TestHost.app.getString(R.string.update_available)
    }

    @Test
    fun settingsUpdateFetchesTheBetaBranchScriptAndChoosingStableDownloadsTheRelease() {
        TestHost.prepare()
        TestHost.installScript()
        // With beta chosen, the update takes the branch build instead of a release.
        TestHost.prefs.edit().putString("bx_script_variant", "beta").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment

        fragment.findPreference<Preference>("update_bx_script")!!.performClick()
        // The update finishes off the main thread; the test polls the activity's needRefresh until
        // the update sets it.
        TestHost.waitFor("the update's refresh mark") { settings.needRefresh }
        assertEquals(served("$scripts/branches/typescript/dist/better-xcloud.user.js"), script())

        val variant = fragment.findPreference<ListPreference>("bx_script_variant")!!
        // Clicking the list preference opens its choice dialog; picking stable puts the release
        // script in place, which the test waits for.
        variant.performClick()
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        choice.listView.performItemClick(null, variant.findIndexOfValue("stable"), 0)
        TestHost.waitFor("the stable script") { script() == served("$scripts/releases/v5.10.0/better-xcloud.user.js") }
    }

    @Test
    fun betaBranchLookupThatFailsToastsAndKeepsTheScript() = withoutData("$scripts/branches") {
        TestHost.prepare()
        TestHost.installScript("old();\n")
        TestHost.prefs.edit().putString("bx_script_variant", "beta").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
        fragment.findPreference<Preference>("update_bx_script")!!.performClick()
        TestHost.waitFor("the Failed toast") { ShadowToast.getTextOfLatestToast() == "Failed" }
        assertEquals("old();\n", script())
    }

    @Test
    fun inAppBrowserInstallsATappedScriptAndLeavesOtherLinksToTheWebView() {
        TestHost.prepare()
        TestHost.installScript()
        // The browser opens on the releases page; taps go straight to its WebViewClient.
        val intent = Intent().putExtra("url", "https://github.com/example-dev/better-xcloud/releases")
        val browser = Robolectric.buildActivity(ExternalWebPageActivity::class.java, intent).setup().get()
        val webView = browser.findViewById<FrameLayout>(R.id.lay_webview).getChildAt(0) as WebView
        fun tap(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, TestHost.request(url))

        // A link that is not a script download returns false, so the web view loads it itself.
        assertFalse(tap("https://github.com/example-dev/better-xcloud"))
        // A user.js download link returns true: the app installs that script, closes the browser
        // and starts MainActivity with recreate set.
        assertTrue(tap("https://github.com/example-dev/better-xcloud/releases/download/v5.9.0/better-xcloud.user.js"))
        TestHost.waitFor("the browser to close") { browser.isFinishing }
        assertEquals(served("$scripts/releases/v5.9.0/better-xcloud.user.js"), script())
        val main = shadowOf(browser).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("recreate", false))
    }

    @Test
    fun updateCheckOffersTheNewerApkAndOkDownloadsItAndOpensTheReleases() {
        // Launching the main screen starts the app update check; the test waits for the dialog it
        // leads to.
        val main = TestHost.launchMain().get()
        TestHost.waitFor("the update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        // The message quotes the newer version that the release data offers.
        assertEquals("Version 0.25.0 is available. Do you want to update?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // OK enqueues exactly one DownloadManager request for the release apk and opens the
        // releases page in the in-app browser.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("https://github.com/example-dev/better-xcloud-android/releases/download/v0.25.0/com.rennolia.betterxc_0.25.0-41.apk",
            shadowOf(downloads.getRequest(0)).uri.toString())
        val page = shadowOf(main).nextStartedActivity
        assertEquals(ExternalWebPageActivity::class.java.name, page.component!!.className)
        assertEquals("https://code.example/better-xcloud-android/releases", page.getStringExtra("url"))
    }

    @Test
    fun updateCheckWithNoNewerApkShowsNothing() = withoutData("github/example-dev/better-xcloud-android/releases/v0.25.0") {
        TestHost.launchMain()
        val workManager = WorkManager.getInstance(TestHost.app)
        lateinit var check: WorkInfo
        TestHost.waitFor("the update check") {
            // single fails if more than one work item carries the worker's class name as its tag.
            check = workManager.getWorkInfosByTag(CheckUpdateWorker::class.java.name).get().single()
            check.state.isFinished
        }
        assertEquals(WorkInfo.State.SUCCEEDED, check.state)
        assertEquals(40, check.outputData.getInt(CheckUpdateWorker.VERSION_CODE, -1))
        // Idling first lets anything the finished work posted reach the screen before the dialog
        // is looked for.
        ShadowLooper.idleMainLooper()
        assertNull(updateDialog())
    }

    @Test
    fun shortcutIconJobGetsTitleAndTileOfAKnownIdAndFailsAnUnknownOne() {
        TestHost.prepare()
        val workManager = WorkManager.getInstance(TestHost.app)
        // Enqueues one icon job for id, polls WorkManager until the job reaches a finished state
        // and returns its last WorkInfo.
        fun run(id: String): WorkInfo {
            val request = OneTimeWorkRequest.Builder(GetGameShortcutIconWorker::class.java)
                .setInputData(workDataOf("product_id" to id)).build()
            workManager.enqueue(request)
            lateinit var info: WorkInfo
            TestHost.waitFor("the icon job for $id") {
                info = workManager.getWorkInfoById(request.id).get()!!
                info.state.isFinished
            }
            return info
        }

        // A known id yields its title and writes the tile into the cache dir under the returned
        // icon_name, byte for byte the served image.
        val known = run("9NSTUB0000A1")
        assertEquals(WorkInfo.State.SUCCEEDED, known.state)
        assertEquals("Stand-in Racing", known.outputData.getString("product_title"))
        assertArrayEquals(data.resolve("images/tile-9NSTUB0000A1.png").readBytes(),
            File(TestHost.app.cacheDir, known.outputData.getString("icon_name")!!).readBytes())
        // An id the server does not know makes the job fail.
        assertEquals(WorkInfo.State.FAILED, run("9NSTUB9999Z9").state)
    }

    @Test
    fun aScriptDownloadThatFailsLeavesTheStoredScriptAndVersionAndBackCloses() = withoutData("$scripts/releases") {
        TestHost.prepare()
        TestHost.installScript("old();\n")
        // app_version is set beforehand to show that a failed download leaves it as it was.
        TestHost.prefs.edit().putString("app_version", "0.24.2 (39)").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, TestHost.launcher()).setup().get()

        TestHost.waitFor("the Failed toast") { ShadowToast.getTextOfLatestToast() == "Failed" }
        assertEquals("old();\n", script())
        assertEquals("0.24.2 (39)", TestHost.prefs.getString("app_version", null))
        // Back is sent as a down and up key pair, as from a hardware key; after the failure it
        // finishes the main screen.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(main.isFinishing)
    }
}
