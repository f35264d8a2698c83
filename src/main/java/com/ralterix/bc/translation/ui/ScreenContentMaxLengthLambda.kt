/*
 * Accepts an edit only if it fits within maxLength and drops longer text whole. For example, with
 * maxLength 5, typing a sixth character after "hello" leaves the text unchanged.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.runtime.MutableState

internal class ScreenContentMaxLengthLambda(
    private val maxLength: Int,
    private val inputTextState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newText: String) {
        if (newText.length <= maxLength) {
            inputTextState.value = newText
        }
    }
}
