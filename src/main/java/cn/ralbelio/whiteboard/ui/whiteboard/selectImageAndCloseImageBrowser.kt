/*
 * Hands a picked bitmap, its source type and the page size to the tools view model, then closes
 * the image browser.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.ui.imageviewer.SourceType
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal suspend fun selectImageAndCloseImageBrowser(
	model: ToolsViewModel,
	context: Context,
	pageSize: Size,
	bitmap: Bitmap,
	sourceType: SourceType,
) {
	model.onImageSelected(context, pageSize, bitmap, sourceType)
	// Runs only after onImageSelected returns, so the browser stays open if that call throws.
	model.hideImageBrowser()
}
