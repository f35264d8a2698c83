/*
 * Binds the three text views of dispose_dialog_layout for DataBinderMapperImpl. bind looks the
 * views up once and tags the root. The layout has no variables, so every binding hook does nothing
 * or answers false.
 */
package com.ralrobex.scanlibrary.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.ralrobex.scanlibrary.R

/** Data binding of dispose_dialog_layout (written by hand: the build has no binding compiler). */
class DisposeDialogLayoutBinding private constructor(root: View) : ViewDataBinding(null as Any?, root, 0) {
    val txtMsg: TextView = root.findViewById(R.id.txt_msg)
    val textDelete: TextView = root.findViewById(R.id.text_delete)
    val textSave: TextView = root.findViewById(R.id.text_save)

    init {
        // The layout's own tag is cleared before the root is tagged for this binding.
        root.tag = null
        setRootTag(root)
    }

    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int) = false

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false

    companion object {
        @JvmStatic
        fun bind(view: View) = DisposeDialogLayoutBinding(view)
    }
}
