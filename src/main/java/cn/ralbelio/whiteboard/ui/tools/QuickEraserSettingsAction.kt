/*
 * Click handler that only asks the tools view model to show eraser settings.
 */
package cn.ralbelio.whiteboard.ui.tools

/** 快速橡皮设置 — showEraserSettings。 */
class QuickEraserSettingsAction(
    private val toolsViewModel: ToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        toolsViewModel.showEraserSettings()
    }
}
