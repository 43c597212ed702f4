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
private suspend fun saveTileBackground(
    backgroundViewModel: BackgroundViewModel,
    context: Context,
    bitmap: Bitmap,
    fileName: String,
    whiteboardViewModel: WhiteboardViewModel,
    selectedTool: Tool
) {
    // Save the tile image as background
    try {
        backgroundViewModel.saveBitmapToFile(context, bitmap, fileName)
    } catch (e: Exception) {
        Log.e("ToolsViewModel", "Error saving tile background", e)
        // Stop here so the tile path is never set to a file that failed to save.
        return
    }

    // Update background color and type - use the color from the selected tool
    try {
        whiteboardViewModel.updateBackground(
            color = selectedTool.color,
            filePath = null,
            tileFilePath = fileName
        )
    } catch (e: Exception) {
        // A failure here is only logged. The tile file written above stays on disk.
        Log.e("ToolsViewModel", "Error saving tile background", e)
    }
}
