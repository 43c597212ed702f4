/*
 * Function object that hides the help dialog by setting the shared flag to false; repeated calls
 * change nothing.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.runtime.MutableState

/**
 * 隐藏帮助对话框回调
 *
 * 关闭当前页面的帮助提示弹窗
 */
internal class HideHelpDialogAction(
    private val showHelpDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHelpDialog.value = false
    }
}
