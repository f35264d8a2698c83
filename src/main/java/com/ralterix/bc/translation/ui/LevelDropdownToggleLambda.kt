/*
 * Requests the opposite of the expanded value captured at construction, so the instance must be
 * rebuilt whenever that value changes.
 */
package com.ralterix.bc.translation.ui

/**
 * 切换年级下拉框的展开状态
 */
internal class LevelDropdownToggleLambda(
    private val onExpandedChange: (Boolean) -> Unit,
    private val expanded: Boolean
) : () -> Unit {
    override fun invoke() {
        onExpandedChange(!expanded)
    }
}
