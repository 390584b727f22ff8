/*
 * An edit field that turns the paste action into paste-as-plain-text, so pasted text carries no
 * styling.
 */
package com.rennolia.betterxc.custom_view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.R
import com.google.android.material.textfield.TextInputEditText

class PlainEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyle) {
    override fun onTextContextMenuItem(id: Int): Boolean {
        var actId = id
        // Every other menu id is passed on unchanged.
        if (actId == android.R.id.paste) {
            actId = android.R.id.pasteAsPlainText
        }
        return super.onTextContextMenuItem(actId)
    }
}
