/*
 * Click handler that switches the current tool to the eraser through the tools view model.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.ui.geometry.Size
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

/** 快速橡皮 onClick — setCurrentTool(Eraser)。 */
class QuickEraserSelectAction(
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Passes Size.Zero as the size argument, so this call supplies no canvas size.
        toolsViewModel.setCurrentTool(context, Size.Zero, ToolType.Eraser)
    }
}
