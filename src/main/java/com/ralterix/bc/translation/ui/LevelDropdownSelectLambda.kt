/*
 * Binds a level to the selection callback so that clicking an item reports that level.
 */
package com.ralterix.bc.translation.ui

/**
 * 年级下拉框菜单项点击回调
 */
internal class LevelDropdownSelectLambda(
    private val onLevelSelected: (String) -> Unit,
    private val level: String
) : () -> Unit {
    override fun invoke() {
        onLevelSelected(level)
    }
}
