/*
 * Opens the detail screen for the first history entry, passing its query, its trimmed result, the
 * language pair and both audio URLs, then passes that entry to the fragment's success callback if
 * one is set.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import com.ralterix.bc.translation.viewmodel.TranslationUiState

internal suspend fun openTranslationDetail(
    context: Context,
    fragment: TextTranslationFragment,
    uiState: androidx.compose.runtime.State<TranslationUiState>,
) {
    // Returns early while the history is empty, where first() would throw, or while a request is
    // loading.
    if (uiState.value.translateHistory.isEmpty() || uiState.value.isLoading) return

    val translationData = uiState.value.translateHistory.first()
    TextDetailTranslationActivity.start(
        context = context,
        from = translationData.query,
        to = translationData.translates().trim().toString(),
        fromLanguage = uiState.value.fromLanguage,
        targetLanguage = uiState.value.toLanguage,
        fromAudioUrl = translationData.translateModel.speakUrl,
        toAudioUrl = translationData.translateModel.resultSpeakUrl
    )
    fragment.onTranslateSuccess?.invoke(translationData)
}
