/*
 * Renders an icon button that pastes a release code from the clipboard. Its click handler is a
 * PasteReleaseCodeAction built from the same context and MutableState, so a paste writes straight
 * into the state that the dialog's input field reads.
 */
package cn.ralbelio.whiteboard.ui.pro

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/**
 * Pro 升级对话框的粘贴按钮内容
 *
 * <p>显示粘贴按钮，用于从剪贴板粘贴发行码到输入框。
 *
 * @property context Android 上下文
 * @property releaseCode 用户输入的发行码可变状态
 */
class PasteButtonContent(
  private val context: Context,
  private val releaseCode: MutableState<String>
) {
  /**
   * 渲染粘贴按钮内容
   *
   * 显示一个带有粘贴图标的图标按钮。
   */
  @Composable
  operator fun invoke() {
    // The icon's content description uses the platform's own paste string, so no app resource is
    // needed.
    IconButton(
      onClick = PasteReleaseCodeAction(context, releaseCode),
      content = { Icon(Icons.Default.ContentPaste, contentDescription = stringResource(android.R.string.paste)) }
    )
  }
}
