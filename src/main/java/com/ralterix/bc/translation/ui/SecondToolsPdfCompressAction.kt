/*
 * Launches the PDF compression activity from the held context when invoked, so it can serve
 * directly as a click callback.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import android.content.Intent
import com.ralrobex.pic_toolslibrary.pdf.PdfCompressActivity

internal class SecondToolsPdfCompressAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, PdfCompressActivity::class.java))
    }
}
