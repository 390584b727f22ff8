/*
 * Hosts the settings screen: it sets up the toolbar with an up button, puts a SettingsFragment in
 * the container, and sends both the back press and the toolbar home button through
 * showRestartDialog. The public flags needRefresh and needRestart are only read here, at exit and
 * at destroy. storageRequestResult is a permission launcher made ready in onCreate.
 */
package com.rennolia.betterxc.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.rennolia.betterxc.R
import com.rennolia.betterxc.fragment.SettingsFragment
import com.rennolia.betterxc.util.DialogUtil

class SettingsActivity : BaseActivity(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * When true at destroy, MainActivity is brought back with a "recreate" extra and a toast is
     * shown.
     */
    var needRefresh = false
    /**
     * When true, leaving the screen shows the force-close dialog instead of finishing.
     */
    var needRestart = false

    /**
     * Assigned in onCreate, so launching it any earlier throws, as lateinit is still unset.
     */
    lateinit var storageRequestResult: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = resources.getString(R.string.settings)
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_container, SettingsFragment())
            .commit()
        // This callback takes over the default back action, so back never finishes the activity by
        // itself; showRestartDialog decides.
        onBackPressedDispatcher.addCallback {
            showRestartDialog()
        }
        storageRequestResult = registerForActivityResult(ActivityResultContracts.RequestPermission()){ success: Boolean ->
            if (success) Toast.makeText(baseContext, "Granted", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With no restart needed it finishes at once; otherwise it only shows the dialog and does not
     * finish here.
     */
    private fun showRestartDialog() {
        if (!needRestart) {
            finish()
            return
        }
        DialogUtil.showForceCloseRequiredDialog(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            showRestartDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        if (needRefresh) {
            val intent = Intent(baseContext, MainActivity::class.java)
            // The flags are separate single bits, so adding them gives the same value as a bitwise
            // or. With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on the stack is reused
            // rather than a new one stacked.
            intent.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NO_ANIMATION
            intent.putExtra("recreate", true)
            startActivity(intent)
            Toast.makeText(
                baseContext,
                "Settings changed. Restarting web page...",
                Toast.LENGTH_SHORT
            ).show()
        }
        super.onDestroy()
    }

    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference
    ): Boolean {
        // Returning true reports the fragment start as handled, so the preference library does no
        // navigation of its own.
        return true
    }
}
