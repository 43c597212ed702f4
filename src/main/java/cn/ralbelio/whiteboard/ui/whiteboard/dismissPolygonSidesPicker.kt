/*
 * A suspending helper that hides the polygon sides picker by setting the view model's dialog flag
 * to false.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal suspend fun dismissPolygonSidesPicker(toolsViewModel: ToolsViewModel) {
	toolsViewModel._showPolygonSidesPickerDialog.value = false
}
