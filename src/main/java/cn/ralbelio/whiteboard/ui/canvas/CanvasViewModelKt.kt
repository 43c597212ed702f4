@file:JvmName("CanvasViewModelKt")

package cn.ralbelio.whiteboard.ui.canvas

import androidx.compose.ui.geometry.Offset

fun Offset.getDistance(): Float = kotlin.math.sqrt(x * x + y * y)

/**
 * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
 */
fun Offset.getDistance(other: Offset): Float {
    val dx = x - other.x
    val dy = y - other.y
    return kotlin.math.sqrt(dx * dx + dy * dy)
}

private const val LASER_LINGER_DURATION_MS = 800L
