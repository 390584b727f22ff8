/*
 * Replaces the stock ListPreference dialog with a Material single-choice dialog. A pick is offered
 * to the change listener first, and the value is stored only if the listener accepts it. The
 * dialog closes either way.
 */
package com.rennolia.betterxc.custom_view

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MaterialListPreference(context: Context, attrs: AttributeSet? = null) : ListPreference(context, attrs) {
    private var neutralText: String? = null
    private var neutralAction: DialogInterface.OnClickListener? = null

    override fun onClick() {
        val builder = MaterialAlertDialogBuilder(context)

        builder
            .setSingleChoiceItems(entries, getValueIndex()) { dialog: DialogInterface, which: Int ->
                if (callChangeListener(entryValues[which].toString())) {
                    setValueIndex(which)
                }

                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _ ->
                dialog.dismiss()
            }
            .setTitle(title)

        // The neutral button is added only when neutralText is non-null.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralAction)
        }

        builder.show()
    }

    /**
     * indexOf gives -1 when value is null or not among entryValues, and -1 leaves no item checked.
     */
    private fun getValueIndex(): Int {
        return entryValues.indexOf(value)
    }
}
