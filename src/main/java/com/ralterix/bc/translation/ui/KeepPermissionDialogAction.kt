/*
 * A callback that leaves the dialog state untouched when a dialog action is required.
 */
package com.ralterix.bc.translation.ui

internal object KeepPermissionDialogAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
