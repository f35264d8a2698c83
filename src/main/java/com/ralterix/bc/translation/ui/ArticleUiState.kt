package com.ralterix.bc.translation.ui

data class ArticleUiState(val errorMessage: String? = null, val correctionResult: String? = null)
