/*
 * Shows any pending error from the UI state as a short toast, then clears it in the view model.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.ralterix.bc.translation.viewmodel.ArticleCorrectionViewModel

internal fun ScreenContentErrorEffect(
    uiState: State<ArticleUiState>,
    context: Context,
    model: ArticleCorrectionViewModel
) {
    val error = uiState.value.errorMessage
    if (error != null) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        // Clearing consumes the error so the next read of the state does not show it again.
        model.clearError()
    }
}
