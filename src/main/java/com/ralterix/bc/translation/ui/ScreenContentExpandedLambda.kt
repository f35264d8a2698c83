/*
 * Writes the requested expanded flag straight into the shared state, so true opens the dropdown
 * and false closes it.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.runtime.MutableState

internal class ScreenContentExpandedLambda(
    private val expandedState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        expandedState.value = it
    }
}
