/*
 * Decorates a text field: the placeholder is drawn only while the given input is empty, and the
 * field's own content shares the same top-start box.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 输入框装饰：内容为空时在输入区域上显示占位提示
 */
internal class ContentAreaTextFieldLambda(
    private val inputText: String
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            if (inputText.isEmpty()) {
                Text(
                    text = "请输入要批改的英语作文……",
                    color = Color(0xFF616161),
                    fontSize = 16.sp
                )
            }
            // Called after the placeholder so the real field is drawn on top of it and stays
            // editable.
            innerTextField()
        }
    }
}
