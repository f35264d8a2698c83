/*
 * Lays out a text field's inner content in a full-size box and, only while the input is empty,
 * shows a placeholder above it: a blue prompt, a dashed divider and a grey content warning.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TranslationInputTextField(
    inputText: String,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is emitted before innerTextField in the same top-start corner, so the
        // field draws over it, and the placeholder disappears once any character is typed.
        if (inputText.isEmpty()) {
            Column {
                Text(
                    text = "输入需要翻译的文字",
                    fontSize = 16.sp,
                    color = Color(0xFF0077F6),
                    fontWeight = FontWeight.Normal,
                )
                // Matching 15 dp gaps keep the divider centered between the prompt and the
                // warning.
                Spacer(modifier = Modifier.height(15.dp))
                // A full-width box 1 dp high whose only content is the dashed line drawn through
                // its middle.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .drawBehind(TranslationInputDashedBorder)
                )

                Spacer(modifier = Modifier.height(15.dp))

                Text(
                    text = "*请勿输入「涉政、涉恐、涉密」等违规内容",
                    fontSize = 12.sp,
                    color = Color(0xFF666666),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // 渲染输入框
        innerTextField()
    }
}
