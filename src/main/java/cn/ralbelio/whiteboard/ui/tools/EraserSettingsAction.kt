/*
 * Click handler that only asks the tools view model to show eraser settings.
 */
package cn.ralbelio.whiteboard.ui.tools

/** 橡皮擦设置 — showEraserSettings。 */
class EraserSettingsAction(
    private val toolsViewModel: ToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        toolsViewModel.showEraserSettings()
    }
}
