/*
 * Replaces the tools view model's _toolConfig value with the result of calling toggleAuxiliaryTool
 * with TransparentColor on the current configuration.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.tools.data.ToolType

class ToggleTransparentColorTool(private val viewModel: ToolsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel._toolConfig.value = viewModel._toolConfig.value.toggleAuxiliaryTool(ToolType.TransparentColor)
    }
}
