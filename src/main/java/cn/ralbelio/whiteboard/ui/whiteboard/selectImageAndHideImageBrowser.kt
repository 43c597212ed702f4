/*
 * Passes a picked bitmap, its source type and the page size to the tools view model, then hides
 * the image browser.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.ui.imageviewer.SourceType
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal suspend fun selectImageAndHideImageBrowser(
	model: ToolsViewModel,
	context: Context,
	pageSize: Size,
	bitmap: Bitmap,
	sourceType: SourceType,
) {
	model.onImageSelected(context, pageSize, bitmap, sourceType)
	// Comes second, so a failure in onImageSelected leaves the browser visible.
	model.hideImageBrowser()
}
