/*
 * Compose screen for text translation with two PDF tool buttons below it. Trimmed input goes to
 * TranslationViewModel, and each change to the history or the error message starts an effect
 * handled by helpers. The PDF tools ask for consent once: agreeing sets hasAgree and runs the
 * tapped tool. The file also defines BlueButton, the rounded blue button both screens use.
 */
package com.ralterix.bc.translation.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import com.ralterix.bc.translation.viewmodel.TranslationEntry
import com.ralterix.bc.translation.viewmodel.TranslationViewModel

/** 文本翻译页面(Compose 版本)，下方是 PDF 工具 */
class TextTranslationFragment : ComposeFragment() {
    var onTranslateSuccess: ((TranslationEntry) -> Unit)? = null

    private val viewModel: TranslationViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        val context = LocalContext.current
        val uiState = viewModel.uiState.collectAsState()
        val inputText = remember { mutableStateOf("") }
        // PDF 工具读取文件前先征得同意：同意后打开所点的工具，之后不再询问
        val showPermissionDialog = remember { mutableStateOf(false) }
        // Held in remember, so consent lasts only as long as this composition; a new fragment view
        // asks again.
        val hasAgree = remember { mutableStateOf(false) }
        // Holds the tool tapped while the dialog is open, so agreeing can run that same tool
        // afterwards.
        val pendingTool = remember { mutableStateOf<(() -> Unit)?>(null) }
        // Keyed on the history list, so it runs on first composition and again each time a
        // translation is prepended.
        LaunchedEffect(uiState.value.translateHistory) { openTranslationDetail(context, this@TextTranslationFragment, uiState) }
        // Keyed on errorMessage, so it runs when an error appears, when it changes, and when it is
        // cleared to null.
        LaunchedEffect(uiState.value.errorMessage) { showTranslationError(context, uiState, viewModel) }

        Column(Modifier.padding(20.dp)) {
            Text("文本翻译", fontSize = 20.sp)
            BasicTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp).height(200.dp)
                    .border(1.dp, Color(0xFF0077F6), RoundedCornerShape(10.dp)).padding(12.dp),
                decorationBox = { TranslationInputTextField(inputText.value, it) }
            )
            BlueButton(if (uiState.value.isLoading) "翻译中…" else "翻译") {
                // The order matters: a tap during loading is ignored first, and blank input only
                // shows a toast. Otherwise the trimmed text is sent, so "  hi " goes as "hi".
                when {
                    uiState.value.isLoading -> Unit
                    inputText.value.isBlank() -> Toast.makeText(context, "请输入要翻译的文字", Toast.LENGTH_SHORT).show()
                    else -> viewModel.translate(inputText.value.trim())
                }
            }
            Row(Modifier.padding(top = 24.dp)) {
                for ((title, tool) in listOf("PDF压缩" to SecondToolsPdfCompressAction(context), "PDF加密" to SecondToolsAddPasswordAction(context))) {
                    BlueButton(title, Modifier.weight(1f).padding(horizontal = 6.dp)) {
                        if (hasAgree.value) tool() else {
                            pendingTool.value = tool
                            showPermissionDialog.value = true
                        }
                    }
                }
            }
        }
        if (showPermissionDialog.value) {
            // onDismissRequest gets KeepPermissionDialogAction, so tapping outside or pressing
            // back leaves the dialog up; only the two buttons close it.
            AlertDialog(
                onDismissRequest = KeepPermissionDialogAction,
                confirmButton = {
                    TextButton({
                        // hasAgree is set before the dialog closes and the pending tool runs, so
                        // every later tap skips the dialog.
                        hasAgree.value = true
                        HidePermissionDialogAction(showPermissionDialog)()
                        pendingTool.value?.invoke()
                    }) { Text("同意") }
                },
                dismissButton = { TextButton(HidePermissionDialogAction(showPermissionDialog)) { Text("取消") } },
                title = { Text("隐私权限提示") },
                text = { Text("PDF工具会读取您选择的文件，并在本应用中保存副本") }
            )
        }
    }
}

/** 蓝色圆角按钮 */
@Composable
internal fun BlueButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The modifier order puts the background and the click handling outside the padding, so the
    // whole padded area is blue and tappable.
    Text(
        text,
        modifier.fillMaxWidth().background(Color(0xFF0077F6), RoundedCornerShape(100.dp)).clickable(onClick = onClick).padding(12.dp),
        Color.White,
        16.sp,
        textAlign = TextAlign.Center
    )
}
