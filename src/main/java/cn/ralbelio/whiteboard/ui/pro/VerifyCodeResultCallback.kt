package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.MutableState

/**
 * Pro 升级对话框的验证码结果回调
 *
 * <p>处理验证码验证完成后的结果回调，更新验证状态和消息。
 *
 * @property isVerifying 是否正在验证的状态可变状态
 * @property verificationMessage 验证结果消息的可变状态
 */
class VerifyCodeResultCallback(
  private val isVerifying: MutableState<Boolean>,
  private val verificationMessage: MutableState<String?>
) : (Boolean, String) -> Unit {
  /**
   * 处理验证结果回调
   *
   * @param success 验证是否成功
   * @param message 验证结果消息
   */
  override fun invoke(success: Boolean, message: String) {
    // Success and failure both end verification, so input is enabled again. The outcome is shown
    // only through the message.
    isVerifying.value = false
    verificationMessage.value = message
  }
}
