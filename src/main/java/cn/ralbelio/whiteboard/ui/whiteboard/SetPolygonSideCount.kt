/*
 * A one-argument function value that passes the chosen number of polygon sides unchanged to the
 * tools view model.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

internal class SetPolygonSideCount(
	private val toolsViewModel: ToolsViewModel,
) : (Int) -> Unit {
	override fun invoke(numberOfSides: Int) {
		toolsViewModel.withNumberofSide(numberOfSides)
	}
}
