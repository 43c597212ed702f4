/*
 * Holds tile snapshots from before and after one change; the backup id and key list default to
 * null and empty.
 */
package cn.ralbelio.whiteboard.ui.canvas

data class InfiniteTileMutation(
    val before: List<InfiniteTileSnapshot>,
    val after: List<InfiniteTileSnapshot>,
    val type: InfiniteTileMutationType = InfiniteTileMutationType.TILE_SNAPSHOTS,
    val clearAllBackupId: String? = null,
    val clearAllBackupTileKeys: List<InfiniteTileKey> = emptyList()
)
