/*
 * Function object that forwards each call to the tools view model's resetToDefaultTool.
 */
package cn.ralbelio.whiteboard.ui.tools

class ResetToDefaultTool(private val viewModel: ToolsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resetToDefaultTool()
    }
}
