/*
 * Bundles one stroke operation with its strokes, sender ID and timestamp.
 */
package cn.ralbelio.whiteboard.realtime

data class DrawingSyncData(
    val action: DrawingAction,
    val strokes: List<StrokePayload>,
    val timestamp: Double,
    val userId: String,
)
