/*
 * Encrypts a picked PDF with a typed password through the PdfToolActivity flow. Options shows the
 * password field, canPick keeps the picker closed until a password is typed, and rewrite protects
 * the document before it is saved.
 */
package com.ralrobex.pic_toolslibrary.pdf

import android.widget.Toast
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File

/** PDF加密：写出一个需要密码才能打开的副本 */
class AddPasswordToPdfActivity : PdfToolActivity("PDF加密", "encrypted") {
    private val password = mutableStateOf("")

    @Composable
    override fun Options() {
        OutlinedTextField(password.value, { password.value = it }, label = { Text("设置打开密码") })
    }

    /**
     * also returns the check's result unchanged and shows the toast only when it is false.
     */
    override fun canPick() = password.value.isNotEmpty().also {
        if (!it) Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
    }

    override fun rewrite(document: PDDocument) {
        // The same text serves as both owner and user password, with default AccessPermission and
        // a 128-bit key.
        document.protect(StandardProtectionPolicy(password.value, password.value, AccessPermission()).apply { encryptionKeyLength = 128 })
    }

    override fun result(sourceSize: Int, copy: File) = "已加密，保存到：${copy.path}"
}
