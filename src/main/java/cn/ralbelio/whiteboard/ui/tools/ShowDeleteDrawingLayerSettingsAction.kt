/*
 * Handler that only sets the shared flag for the delete-drawing-layer settings to true; it never
 * sets it back to false.
 */
package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.MutableState

/** 打开删除画面层设置 — 置 showDeleteDrawingLayerSettings。 */
class ShowDeleteDrawingLayerSettingsAction(
    private val showDeleteDrawingLayerSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDrawingLayerSettings.value = true
    }
}
