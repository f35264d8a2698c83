/*
 * Builds the dropdown's items, one for each string in list order, each with a fixed 28 dp height
 * and no padding.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LevelDropdownMenuLambda(
    private val levelList: List<String>,
    private val onLevelSelected: (String) -> Unit,
    private val selectedLevel: String
) {
    @Composable
    operator fun invoke(dropdownMenuScope: ColumnScope) {
        // An empty list gives a menu with no items.
        for (level in levelList) {
            // The click handler is remembered per callback and level, so recomposition reuses the
            // same LevelDropdownSelectLambda instance instead of building a new one on each pass.
            DropdownMenuItem(
                text = { LevelDropdownLevelTextLambda(level, selectedLevel)() },
                onClick = remember(onLevelSelected, level) { LevelDropdownSelectLambda(onLevelSelected, level) },
                modifier = Modifier.height(28.dp),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
            )
        }
    }
}
