/*
 * Keeps the translation screen's state in a StateFlow and posts text to the server named by the
 * bc.translate.server system property. Each answer becomes a TranslationEntry prepended to the
 * history, and each failure sets an error message with a prefix.
 */
package com.ralterix.bc.translation.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 翻译服务器的地址：设置项 bc.translate.server */
private fun translateServer() = System.getProperty("bc.translate.server", "http://localhost:8090")

/**
 * Only "zh" and "en" have names; any other code yields an empty language string through orEmpty.
 */
private val languageNames = mapOf("zh" to "中文", "en" to "英文")

class TranslateModel(val speakUrl: String, val resultSpeakUrl: String)

class TranslationEntry(val query: String, private val translation: String, val translateModel: TranslateModel) {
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
    private val _uiState = MutableStateFlow(TranslationUiState())
    val uiState = _uiState.asStateFlow()

    /** 翻译一段文字，结果放在历史记录的最前面 */
    fun translate(text: String) {
        _uiState.update { it.copy(isLoading = true) }
        postForm("${translateServer()}/translate", "q" to text, onError = { message ->
            _uiState.update { it.copy(isLoading = false, errorMessage = "翻译失败：$message") }
        }) { json ->
            val entry = TranslationEntry(text, json.getString("translation"), TranslateModel(json.getString("speakUrl"), json.getString("tSpeakUrl")))
            _uiState.update {
                // The new entry goes first, so history[0] is the latest result.
                it.copy(
                    translateHistory = listOf(entry) + it.translateHistory,
                    isLoading = false,
                    fromLanguage = languageNames[json.getString("from")].orEmpty(),
                    toLanguage = languageNames[json.getString("to")].orEmpty(),
                )
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
