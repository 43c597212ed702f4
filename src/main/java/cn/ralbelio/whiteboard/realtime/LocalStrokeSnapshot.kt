/*
 * Captures one stroke in Compose types: Offset points, a Color, a width and a creation time in
 * seconds.
 */
package cn.ralbelio.whiteboard.realtime

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class LocalStrokeSnapshot(
    val points: List<Offset>,
    val color: Color,
    val strokeWidth: Float,
    val creationTimestampSeconds: Double,
)
