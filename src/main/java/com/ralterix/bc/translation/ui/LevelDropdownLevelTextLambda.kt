/*
 * Renders one dropdown entry's label, centred across the item's full width. When the entry equals
 * the selected level it is bold and in the darker colour; otherwise it has normal weight and the
 * lighter colour.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * 年级下拉框菜单项的文本内容
 */
internal class LevelDropdownLevelTextLambda(
    private val level: String,
    private val selectedLevel: String
) {
    @Composable
    operator fun invoke() {
        // Selection is decided by plain string equality, so two entries with the same text would
        // both appear selected.
        Text(
            text = level,
            modifier = Modifier.fillMaxWidth(),
            color = Color(if (level == selectedLevel) 0xFF1E1E1E else 0xFF5A5A5A),
            fontSize = 14.sp,
            fontWeight = if (level == selectedLevel) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
