/*
 * Sets a bitmap on a white background, then closes the resource browser through the tools view
 * model.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal suspend fun setImageOnWhiteBackgroundAndHide(
	bitmap: Bitmap,
	backgroundViewModel: BackgroundViewModel,
	whiteboardViewModel: WhiteboardViewModel,
	context: Context,
	toolsViewModel: ToolsViewModel,
) {
	setImageOnWhiteBackground(bitmap, backgroundViewModel, whiteboardViewModel, context)
	// Runs only after the background call returns, so an exception there leaves the browser open.
	toolsViewModel.hideResourceBrowser()
}
