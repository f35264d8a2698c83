/*
 * When the UI state holds a correction result, opens the result activity with it, then clears it
 * in the view model so the activity launches only once.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import androidx.compose.runtime.State
import com.ralterix.bc.translation.viewmodel.ArticleCorrectionViewModel

internal fun ScreenContentResultEffect(
    uiState: State<ArticleUiState>,
    context: Context,
    model: ArticleCorrectionViewModel
) {
    val result = uiState.value.correctionResult
    if (result != null) {
        ArticleResultTranslationActivity.start(context, result)
        model.clearResult()
    }
}
