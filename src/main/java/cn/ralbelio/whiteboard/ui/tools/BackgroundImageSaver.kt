package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolCategory
import cn.ralbelio.whiteboard.ui.tools.data.ToolProvider
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies a tool picked in the background or tactical-board panel. Photo, camera and scanner hand
 * on to the host as a background source; paper formats and the tactical board open their panels;
 * colour tools set the page colour; tile and sports-field tools save their picture and set it as
 * the page's tile or image background.
 */
internal fun ToolsViewModel.handleBackgroundSelection(
    context: Context,
    toolType: ToolType,
    whiteboardViewModel: WhiteboardViewModel,
    backgroundViewModel: BackgroundViewModel,
    imageSelectionCallback: ImageSelectionCallback,
    showKidSketchingBrowser: () -> Unit,
    showPapersBrowser: () -> Unit,
    showTacticalboard: () -> Unit,
    coroutineScope: CoroutineScope
) {
    val selectedTool = ToolProvider.getToolByType(toolType) ?: return
    when {
        toolType == ToolType.SwitchBGPhotos -> {
            imageSelectionCallback.setImageProcessMode(true)
            imageSelectionCallback.launchGallery()
        }
        toolType == ToolType.SwitchBGCamera -> {
            imageSelectionCallback.setImageProcessMode(true)
            imageSelectionCallback.launchCamera()
        }
        toolType == ToolType.SwitchBGScanner -> imageSelectionCallback.launchBackgroundScanner()
        toolType == ToolType.PaperFormat -> showPapersBrowser()
        toolType == ToolType.Tacticalboard -> showTacticalboard()
        selectedTool.category == ToolCategory.ColorBG -> {
            // Image and tile are cleared so the colour is the only background left.
            backgroundViewModel.setBackgroundImage(null)
            backgroundViewModel.setTileImage(null)
            backgroundViewModel.setBackgroundColor(selectedTool.color)
            whiteboardViewModel.updateBackground(selectedTool.color, null, null)
        }
        selectedTool.category == ToolCategory.TileBG || selectedTool.category == ToolCategory.ImageBG -> {
            val resId = selectedTool.resourceID ?: return
            val bitmap = BitmapFactory.decodeResource(context.resources, resId) ?: return
            val fileName = "bg_${toolType.name.lowercase()}"
            coroutineScope.launch {
                if (selectedTool.category == ToolCategory.TileBG) {
                    saveTileBackground(backgroundViewModel, context, bitmap, fileName, whiteboardViewModel, selectedTool)
                } else {
                    saveBackgroundImage(backgroundViewModel, context, bitmap, fileName, whiteboardViewModel, selectedTool)
                }
            }
        }
        else -> Log.w("ToolsViewModel", "No background action for $toolType")
    }
}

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
