package com.ralrobex.scanlibrary.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A spinner shown while work is under way. */
class LoadingDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
