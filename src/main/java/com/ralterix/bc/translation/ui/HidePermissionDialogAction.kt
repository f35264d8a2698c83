/*
 * Closes the permission dialog by setting its shared Compose state to false whenever invoked.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.runtime.MutableState

internal class HidePermissionDialogAction(
    private val showPermissionDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPermissionDialogState.value = false
    }
}
