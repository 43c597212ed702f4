package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

/**
 * Both steps swallow exceptions, so callers get no signal of failure.
 */
private suspend fun saveBackgroundImage(
    backgroundViewModel: BackgroundViewModel,
    context: Context,
    finalBitmap: Bitmap,
    fileName: String,
    whiteboardViewModel: WhiteboardViewModel,
    selectedTool: Tool
) {
    // Save the image as background
    try {
        backgroundViewModel.saveBitmapToFile(context, finalBitmap, fileName)
    } catch (e: Exception) {
        Log.e("ToolsViewModel", "Error saving background image", e)
        // Stop here so the background is never pointed at a file that failed to save.
        return
    }

    // Update background color and type - use the color from the selected tool
    try {
        // A failure here is only logged. The file written above stays on disk.
        whiteboardViewModel.updateBackground(
            color = selectedTool.color,
            filePath = fileName,
            tileFilePath = null
        )
    } catch (e: Exception) {
        Log.e("ToolsViewModel", "Error saving background image", e)
    }
}
