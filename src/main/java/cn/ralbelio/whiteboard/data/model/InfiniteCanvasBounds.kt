/*
 * Stores a rectangle as four float edges; the class does not check their order.
 */
package cn.ralbelio.whiteboard.data.model

data class InfiniteCanvasBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
