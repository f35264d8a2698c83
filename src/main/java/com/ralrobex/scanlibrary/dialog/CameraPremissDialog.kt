package com.ralrobex.scanlibrary.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import com.tools.box.R

/**
 * Consent dialog shown before the camera and storage permissions are asked for: agree or cancel.
 * Either button closes it and tells the listener.
 */
class CameraPremissDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    private var listener: OnDialogClickListener? = null

    interface OnDialogClickListener {
        fun onAgree()

        fun onCancel()
    }

    init {
        setContentView(R.layout.camera_premiss_dialog)
        setCancelable(false)
        findViewById<View>(R.id.premiss_agree).setOnClickListener { dismiss(); listener?.onAgree() }
        findViewById<View>(R.id.premiss_cancel).setOnClickListener { dismiss(); listener?.onCancel() }
    }

    fun setOnDialogClickListener(listener: OnDialogClickListener) {
        this.listener = listener
    }
}
