/*
 * Callback that always asks the owner to collapse the dropdown by passing false.
 */
package com.ralterix.bc.translation.ui

/**
 * 收起年级下拉框
 */
internal class LevelDropdownDismissLambda(
    private val onExpandedChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        onExpandedChange(false)
    }
}
