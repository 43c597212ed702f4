package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.MutableState

/**
 * Pro 升级对话框的发行码变更处理器
 *
 * <p>处理发行码输入框内容变化的回调函数。
 *
 * @property releaseCode 用户输入的发行码可变状态
 */
class ReleaseCodeChangeHandler(
  private val releaseCode: MutableState<String>
) : (String) -> Unit {
  /**
   * 更新发行码状态
   *
   * @param it 新的发行码输入值
   */
  override fun invoke(it: String) {
    // The code is stored untrimmed. Later checks use isNotBlank, so whitespace alone counts as
    // empty.
    releaseCode.value = it
  }
}
