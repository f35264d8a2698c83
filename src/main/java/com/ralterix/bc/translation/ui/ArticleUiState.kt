/*
 * State types for the essay correction screen: chosen grade, loading flag, error text and result.
 */
package com.ralterix.bc.translation.ui

/** 批改结果：分数和评语 */
class CorrectionResult(val score: Int, val comments: List<String>)

data class ArticleUiState(
    val grade: String = "初中",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val correctionResult: CorrectionResult? = null,
)
