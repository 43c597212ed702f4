/*
 * Lists the eight crop-frame handles, each pairing a Box alignment with flags that say which frame
 * edges it moves. Corner handles set one horizontal and one vertical flag, and edge handles set a
 * single flag.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.ui.Alignment

/**
 * 裁剪框的 8 个手柄位置枚举。
 *
 * 每个枚举值描述了该手柄对“X/Y 轴”哪一侧施压。
 *
 * 数据含义：
 * - alignment：用于 Box 布局（只影响 UI）
 * - west/east：拖拽影响左/右
 * - north/south：拖拽影响上/下
 */
enum class ImageCropHandle(
    // 决定手柄被放置的位置
    val alignment: Alignment,
    // 是否控制左边（X 轴方向）的拖拽
    val west: Boolean = false,
    // 是否控制右边（X 轴方向）的拖拽
    val east: Boolean = false,
    // 是否控制上边（Y 轴方向）的拖拽
    val north: Boolean = false,
    // 是否控制下边（Y 轴方向）的拖拽
    val south: Boolean = false,
) {
    NorthWest(
        alignment = Alignment.TopStart,
        west = true,
        north = true,
    ),
    /**
     * Only north is set, so this handle moves the top edge alone; west and east keep their false
     * defaults.
     */
    North(
        alignment = Alignment.TopCenter,
        north = true,
    ),
    NorthEast(
        alignment = Alignment.TopEnd,
        east = true,
        north = true,
    ),
    West(
        alignment = Alignment.CenterStart,
        west = true,
    ),
    East(
        alignment = Alignment.CenterEnd,
        east = true,
    ),
    SouthWest(
        alignment = Alignment.BottomStart,
        west = true,
        south = true,
    ),
    South(
        alignment = Alignment.BottomCenter,
        south = true,
    ),
    /**
     * No entry sets both west and east, or both north and south, so each handle names at most one
     * edge per axis.
     */
    SouthEast(
        alignment = Alignment.BottomEnd,
        east = true,
        south = true,
    ),
}
