/*
 * Callback that does nothing, usable wherever an action is required.
 */
package com.ralterix.bc.translation.ui

internal object ScreenContentNoopLambda : () -> Unit {
    override fun invoke() { /* 空实现 */
    }
}
