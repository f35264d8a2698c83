/*
 * Handles the correct action: non-blank input is sent to the view model for correction, while
 * empty or whitespace-only input only shows a short toast.
 */
package com.ralterix.bc.translation.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralterix.bc.translation.viewmodel.ArticleCorrectionViewModel

internal class ScreenContentCorrectLambda(
    private val viewModel: ArticleCorrectionViewModel,
    private val context: Context,
    private val inputTextState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // isNotBlank rejects input such as three spaces, so no request is made for it.
        if (inputTextState.value.isNotBlank()) {
            viewModel.correctArticle(inputTextState.value)
        } else {
            Toast.makeText(context, "\u8bf7\u8f93\u5165\u8981\u6279\u6539\u7684\u4f5c\u6587", Toast.LENGTH_SHORT).show()
        }
    }
}
