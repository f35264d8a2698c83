/*
 * Shows a pending error message from the UI state as a short toast and then calls clearError on
 * the view model; it does nothing when no message is set.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import android.widget.Toast
import com.ralterix.bc.translation.viewmodel.TranslationUiState
import com.ralterix.bc.translation.viewmodel.TranslationViewModel

internal suspend fun showTranslationError(
    context: Context,
    uiState: androidx.compose.runtime.State<TranslationUiState>,
    viewModel: TranslationViewModel,
) {
    if (uiState.value.errorMessage != null) {
        Toast.makeText(context, uiState.value.errorMessage!!, Toast.LENGTH_SHORT).show()
        viewModel.clearError()
    }
}
