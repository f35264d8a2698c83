/*
 * Base Compose screen for PDF tools. The button first asks canPick, then opens the document picker
 * for application/pdf. process reads the whole file, loads it with PDFBox, and lets the subclass
 * rewrite it. It then saves a copy named from filePrefix and the current millisecond into the
 * app's Documents folder and shows the text that result returns. Subclasses may put their own
 * Options above the button.
 */
package com.ralrobex.pic_toolslibrary.pdf

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import kotlin.concurrent.thread

/** PDF 工具页面：选择一个 PDF，处理后把副本写入应用的 Documents 文件夹，并显示结果 */
abstract class PdfToolActivity(private val toolName: String, private val filePrefix: String) : AppCompatActivity() {
    /**
     * Compose state, so setting it redraws the status text.
     */
    private val message = mutableStateOf("")
    private val pickPdf = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(::process) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PDFBox on Android needs its resources loaded before any document is opened.
        PDFBoxResourceLoader.init(applicationContext)
        setContent {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(toolName, fontSize = 20.sp)
                Options()
                Button({ if (canPick()) pickPdf.launch(arrayOf("application/pdf")) }) { Text("选择PDF文件") }
                Text(message.value)
            }
        }
    }

    @Composable
    protected open fun Options() {}

    protected open fun canPick() = true

    protected abstract fun rewrite(document: PDDocument)

    protected abstract fun result(sourceSize: Int, copy: File): String

    private fun process(uri: Uri) {
        message.value = "处理中…"
        // Reading, parsing and saving run on a plain background thread; only the final message is
        // set on the UI thread.
        thread {
            val text = try {
                // !! turns a null stream into an exception, which becomes failure text like any
                // other error.
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                val copy = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "${filePrefix}_${System.currentTimeMillis()}.pdf")
                // use closes the document even when rewrite or save throws.
                PDDocument.load(bytes).use { rewrite(it); it.save(copy) }
                result(bytes.size, copy)
            } catch (e: Exception) {
                "处理失败：${e.message}"
            }
            runOnUiThread { message.value = text }
        }
    }
}
