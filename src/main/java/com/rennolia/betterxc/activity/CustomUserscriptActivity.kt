/*
 * Edits the custom userscript kept in default shared preferences under custom_userscript. onCreate
 * loads the stored text into an edit field. The save action writes it back and sets an OK result
 * carrying needRestart, and the home action closes the screen.
 */
package com.rennolia.betterxc.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.preference.PreferenceManager
import com.rennolia.betterxc.R

class CustomUserscriptActivity : BaseActivity() {
    private lateinit var editUserscript: AppCompatEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_userscript)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setHomeButtonEnabled(true)
            this.title = resources.getString(R.string.custom_script)
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext)
        editUserscript = findViewById(R.id.edit_userscript)

        // Stored text is trimmed and, if anything remains, gets exactly one trailing newline; an
        // empty script stays empty in the field.
        var script = sharedPref.getString("custom_userscript", "")!!.trim()
        if (script.isNotEmpty()) {
            script += '\n'
        }

        editUserscript.setText(script)
    }

    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        menuInflater.inflate(R.menu.menu_custom_userscript, menu)

        return true
    }

    private fun saveUserscript() {
        val editor = PreferenceManager.getDefaultSharedPreferences(baseContext).edit()
        // Surrounding whitespace is dropped and one newline is appended, so an empty field is
        // saved as a single newline rather than an empty string.
        val script = "${editUserscript.text.toString().trim()}\n"
        editor.putString("custom_userscript", script)

        editor.apply()

        Toast.makeText(baseContext, this.getString(R.string.saved), Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                saveUserscript()

                val resultIntent = Intent()
                resultIntent.putExtra("needRestart", true)
                // The result is set, but the activity stays open; the caller only receives it
                // after the user leaves the screen, for example through the home action.
                setResult(Activity.RESULT_OK, resultIntent)
                return true
            }

            android.R.id.home -> {
                finish()

                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
