/*
 * Holds the essay screen's state in a StateFlow and sends essays through postForm to the server
 * named by the bc.correct.server system property, which has a local default. The result or error
 * is written into the state, and the screen removes it again with clearResult or clearError.
 */
package com.ralterix.bc.translation.viewmodel

import androidx.lifecycle.ViewModel
import com.ralterix.bc.translation.ui.ArticleUiState
import com.ralterix.bc.translation.ui.CorrectionResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 作文批改服务器的地址：设置项 bc.correct.server */
private fun correctServer() = System.getProperty("bc.correct.server", "http://localhost:8091")

class ArticleCorrectionViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(ArticleUiState())
    val uiState = _uiState.asStateFlow()

    /** 把作文和年级交给批改服务器 */
    fun correctArticle(text: String) {
        _uiState.update { it.copy(isLoading = true) }
        // The grade is read from the state at call time, so choosing another grade after the
        // request starts does not change it.
        postForm("${correctServer()}/correct", "essay" to text, "grade" to _uiState.value.grade, onError = { message ->
            _uiState.update { it.copy(isLoading = false, errorMessage = "批改失败：$message") }
        }) { json ->
            val comments = json.getJSONArray("comments")
            // A missing "score" or "comments" throws here, and postForm reports that through
            // onError.
            val result = CorrectionResult(json.getInt("score"), List(comments.length()) { comments.getString(it) })
            _uiState.update { it.copy(isLoading = false, correctionResult = result) }
        }
    }

    fun setGrade(grade: String) {
        _uiState.update { it.copy(grade = grade) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun clearResult() {
        _uiState.update { it.copy(correctionResult = null) }
    }
}
