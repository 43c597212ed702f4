/*
 * Adds a bitmap to the page as a floating image layer sized against the page, then closes the
 * resource browser.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal suspend fun importBitmapLayerAndHide(
	model: ToolsViewModel,
	context: Context,
	bitmap: Bitmap,
	pageSize: Size,
) {
	model.addImageAsFloatingLayer(context, bitmap, pageSize)
	// Runs only after the layer call returns, so an exception there leaves the browser open.
	model.hideResourceBrowser()
}
