/*
 * Lists the eight resize handles around an image, each with the Compose alignment that places it
 * and the edges it moves.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.ui.Alignment

internal enum class ImageStretchHandle(
    val alignment: Alignment,
    val west: Boolean = false,
    val east: Boolean = false,
    val north: Boolean = false,
    val south: Boolean = false,
    val corner: Boolean = false,
) {
    /**
     * Corner handles set two edge flags plus corner, and side handles set exactly one edge.
     */
    NorthWest(Alignment.TopStart, west = true, north = true, corner = true),
    North(Alignment.TopCenter, north = true),
    NorthEast(Alignment.TopEnd, east = true, north = true, corner = true),
    West(Alignment.CenterStart, west = true),
    East(Alignment.CenterEnd, east = true),
    SouthWest(Alignment.BottomStart, west = true, south = true, corner = true),
    South(Alignment.BottomCenter, south = true),
    SouthEast(Alignment.BottomEnd, east = true, south = true, corner = true),
}
