/*
 * Exercises the WebView manager dialog, opened either from the settings screen or from a main
 * screen whose WebView lacks document-start script support. The tests cover its installed tab, its
 * downloader tab and the completion broadcast, and closing it. openFromSettings clicks the
 * webview_manager preference and returns the single shown WebViewManagerDialog. rows idles the
 * main looper so the RecyclerView lays out its children before they are read. complete marks a
 * DownloadManager request successful and then sends the system's completion broadcast, so the
 * dialog's receiver runs as it would on a device.
 */
package com.rennolia.betterxc.dialog

import android.app.AppOpsManager
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.rennolia.betterxc.R
import com.rennolia.betterxc.TestHost
import com.rennolia.betterxc.activity.MainActivity
import com.rennolia.betterxc.activity.SettingsActivity
import com.rennolia.betterxc.databinding.ItemWebviewInstalledBinding
import com.rennolia.betterxc.util.DownloadManagerUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.webkit.ShadowWebViewCompat
import stubs.webkit.ShadowWebViewFeature
import stubs.webkit.WebViewHost

@RunWith(RobolectricTestRunner::class)
class WebViewManagerDialogTest {
    private val app get() = TestHost.app
    private val downloads get() = app.getSystemService(DownloadManager::class.java)

    /**
     * Every settings controller built here; closeAll destroys the ones a test left alive.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Activities left alive would be recreated by a later test's night-mode change. */
    @After
    fun closeAll() = opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    private fun openFromSettings(): WebViewManagerDialog {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { opened += it }.get()
        (settings.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat)
            .findPreference<Preference>("webview_manager")!!.performClick()
        return shownManager()
    }

    /**
     * single fails the test when no manager dialog is shown or more than one is.
     */
    private fun shownManager() = ShadowDialog.getShownDialogs().filterIsInstance<WebViewManagerDialog>().single()

    /**
     * list is the id of the RecyclerView to read; only children laid out after idling are
     * returned, not the adapter's full count.
     */
    private fun rows(dialog: WebViewManagerDialog, list: Int): List<View> {
        ShadowLooper.idleMainLooper()
        val recycler = dialog.findViewById<RecyclerView>(list)!!
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** The system's broadcast when a download has ended. */
    private fun complete(id: Long) {
        // The request is marked successful before the broadcast, so a status query made by the
        // receiver finds the download done.
        shadowOf(downloads).getRequest(id).let { shadowOf(it).setStatus(DownloadManager.STATUS_SUCCESSFUL) }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Idling runs the receiver and anything it posts before the test checks started activities
        // or toasts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun installedTabListsWebViewsWithTheOneInUseCheckedAndATapOpensThePicker() {
        TestHost.prepare()
        // A second WebView is installed next to WebViewHost.PACKAGE; the map shows it is the one
        // checked as in use.
        WebViewHost.install(app, "com.example.webview", "Example WebView", "99.0")
        val rows = rows(openFromSettings(), R.id.lst_installed).map { ItemWebviewInstalledBinding.bind(it) }
        assertEquals(
            mapOf(WebViewHost.PACKAGE to false, "com.example.webview" to true),
            rows.associate { it.txtWebviewPackage.text.toString() to it.rdoCheck.isChecked },
        )
        // A tap on the first row opens the system WebView picker through ACTION_WEBVIEW_SETTINGS.
        rows[0].root.performClick()
        assertEquals(Settings.ACTION_WEBVIEW_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun downloadIsEnqueuedThenInstalledOrShownAndOtherHostsAreRefused() {
        TestHost.prepare()
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // As on a device, the public Downloads folder lies in the external storage root (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(downloadDir.parentFile!!.toPath())
        val dialog = openFromSettings()
        // Switches to the downloader tab, then taps download on its first row, which enqueues a
        // request.
        dialog.findViewById<View>(R.id.btn_downloader)!!.performClick()
        rows(dialog, R.id.lst_downloader)[0].findViewById<View>(R.id.btn_download).performClick()
        // Reads the id of the first enqueued download back from the DownloadManager.
        val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val url = shadowOf(shadowOf(downloads).getRequest(id)).uri.toString()
        // The URL must point to an apk under the release host's android path, with a file name
        // that starts with webview-.
        assertTrue(url, url.matches(Regex("https://app-releases\\.example/android/webview-[\\w-]+\\.apk")))

        // The host grants all-files access, as after grant_storage_permission.
        complete(id)
        // With all-files access, the finished download opens the package installer on a content
        // URI of the app's FileProvider authority.
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.rennolia.betterxc.fileprovider", installer.data!!.authority)

        // With all-files access refused, the same completion starts nothing and toasts the file's
        // full path in Downloads, named after the URL's last segment.
        app.getSystemService(AppOpsManager::class.java).let {
            shadowOf(it).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        }
        complete(id)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowToast.showedToast("Downloaded to " + downloadDir.resolve(url.substringAfterLast('/')).absolutePath))

        // A download for another host, enqueued outside the dialog, is ignored on completion: no
        // activity starts and the toast count stays the same.
        val toasts = ShadowToast.shownToastCount()
        complete(DownloadManagerUtil.download(app, "https://other.example/android/webview.apk", "webview.apk", "Other"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun mainScreenWithUnsupportedWebViewShowsManagerAndFinishesWhenClosedUnchanged() {
        TestHost.prepare()
        TestHost.installScript()
        // With document-start script support turned off, the main screen treats the WebView as
        // unsupported; the finally resets the shadow so later tests see the default.
        ShadowWebViewFeature.documentStartScriptSupported = false
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java, TestHost.launcher()).setup().also { opened += it }.get()
            val dialog = shownManager()
            assertTrue(dialog.findViewById<View>(R.id.txt_unsupported)!!.isShown)
            // No web view layout is added while the manager is shown, and the activity stays open
            // until the dialog is dismissed.
            assertNull(activity.findViewById(R.id.lay_webview))
            assertFalse(activity.isFinishing)
            dialog.dismiss()
            // Idling runs what the dismissal posts, which finishes the activity.
            ShadowLooper.idleMainLooper()
            assertTrue(activity.isFinishing)
        } finally {
            ShadowWebViewCompat.reset()
        }
    }
}
