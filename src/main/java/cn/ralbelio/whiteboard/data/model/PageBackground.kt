/*
 * Describes a page backdrop: a color that defaults to white, plus optional image name, tile name
 * and page index, each null when absent.
 */
package cn.ralbelio.whiteboard.data.model

import androidx.compose.ui.graphics.Color

data class PageBackground(
    val color: Color = Color.White,
    val imageName: String? = null,
    val tileName: String? = null,
    val refPageIndex: Int? = null
)
