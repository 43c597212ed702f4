/*
 * A no-argument function value that hides the polygon sides picker by setting the tools view
 * model's dialog flag to false.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal class DismissPolygonSidesPickerAction(
	private val toolsViewModel: ToolsViewModel,
) : () -> Unit {
	override fun invoke() {
		toolsViewModel._showPolygonSidesPickerDialog.value = false
	}
}
