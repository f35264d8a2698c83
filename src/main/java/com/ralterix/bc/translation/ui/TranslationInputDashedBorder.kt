/*
 * Draws a thin blue dashed horizontal line across the vertical middle of whatever area it is
 * attached to with drawBehind.
 */
package com.ralterix.bc.translation.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal object TranslationInputDashedBorder : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // The dash pattern is 12 px on and 10 px off in raw pixels, but the width comes from 1
            // dp, so only the thickness scales with density.
            drawLine(
                color = Color(0xFF0077F6),
                start = Offset(0f, size.height / 2f),
                end = Offset(size.width, size.height / 2f),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(12f, 10f),
                    0f
                )
            )
        }
    }
}
