package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.MutableState

/**
 * Pro 升级对话框的验证结果回调处理器
 *
 * <p>处理验证码验证完成后的结果，更新验证状态和消息。
 *
 * @property isVerifying 是否正在验证的状态可变状态
 * @property verificationMessage 验证结果消息的可变状态
 */
class VerificationResultCallback(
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
    // Both results clear isVerifying, so the spinner stops either way. The success flag is not
    // stored; only the message carries the outcome.
    isVerifying.value = false
    verificationMessage.value = message
  }
}
