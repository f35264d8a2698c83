/*
 * Applies a chosen level: the view model stores it as the grade, and then the dropdown state is
 * set to closed.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.runtime.MutableState
import com.ralterix.bc.translation.viewmodel.ArticleCorrectionViewModel

internal class ScreenContentLevelSelectLambda(
    private val viewModel: ArticleCorrectionViewModel,
    private val expandedState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(level: String) {
        viewModel.setGrade(level)
        expandedState.value = false
    }
}
