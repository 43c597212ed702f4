/*
 * Kinds of tile mutation; InfiniteTileMutation defaults to TILE_SNAPSHOTS.
 */
package cn.ralbelio.whiteboard.ui.canvas

enum class InfiniteTileMutationType {
    TILE_SNAPSHOTS,
    CLEAR_ALL
}
