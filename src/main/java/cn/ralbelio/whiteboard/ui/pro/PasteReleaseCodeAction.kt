/*
 * Copies the text of the first clipboard item into the shared release code state. The state is
 * left unchanged when the clipboard is empty, has no items, or holds no text.
 */
package cn.ralbelio.whiteboard.ui.pro

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Pro 升级对话框的粘贴发行码动作
 *
 * <p>处理从系统剪贴板粘贴发行码的操作。
 *
 * @property context Android 上下文
 * @property releaseCode 用户输入的发行码可变状态
 */
class PasteReleaseCodeAction(
  private val context: Context,
  private val releaseCode: MutableState<String>
) : () -> Unit {
  /**
   * 从剪贴板粘贴发行码
   *
   * 从系统剪贴板获取最新内容并更新发行码状态。
   */
  override fun invoke() {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // primaryClip is null when nothing is on the clipboard, and then nothing happens.
    clipboard.primaryClip?.let { clip ->
      if (clip.itemCount > 0) {
        // 非文本剪贴内容（如 URI）没有文本，忽略
        val pastedText = clip.getItemAt(0).text?.toString() ?: return@let
        // This replaces any code already entered rather than appending to it.
        releaseCode.value = pastedText
      }
    }
  }
}
