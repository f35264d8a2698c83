package com.ralterix.bc.translation.viewmodel

import androidx.lifecycle.ViewModel

class ArticleCorrectionViewModel : ViewModel() {
    fun correctArticle(text: String) {}
    fun setGrade(grade: String) {}
    fun clearError() {}
    fun clearResult() {}
}
