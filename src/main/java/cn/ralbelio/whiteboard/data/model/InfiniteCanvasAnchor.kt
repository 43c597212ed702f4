/*
 * Stores a point in world coordinates; unless given, updatedAt is the current time in
 * milliseconds.
 */
package cn.ralbelio.whiteboard.data.model

data class InfiniteCanvasAnchor(
    val worldX: Float,
    val worldY: Float,
    val updatedAt: Long = System.currentTimeMillis()
)
