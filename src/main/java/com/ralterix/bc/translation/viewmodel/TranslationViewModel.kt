package com.ralterix.bc.translation.viewmodel

import androidx.lifecycle.ViewModel

class TranslateModel(val speakUrl: String = "", val resultSpeakUrl: String = "")

class TranslationEntry(val query: String, val translation: String, val translateModel: TranslateModel) {
    fun translates(): CharSequence = translation
}

data class TranslationUiState(
    val translateHistory: List<TranslationEntry> = emptyList(),
    val isLoading: Boolean = false,
    val fromLanguage: String = "",
    val toLanguage: String = "",
    val errorMessage: String? = null,
)

class TranslationViewModel : ViewModel() {
    fun clearError() {}
}
