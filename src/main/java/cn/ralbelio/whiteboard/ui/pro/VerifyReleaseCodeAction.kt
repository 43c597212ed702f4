package cn.ralbelio.whiteboard.ui.pro

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.R

/**
 * Pro 升级对话框的发行码验证动作
 *
 * <p>处理用户输入的发行码验证流程，包括输入验证和结果回调。
 *
 * @property viewModel Pro 功能管理视图模型
 * @property context Android 上下文
 * @property releaseCode 用户输入的发行码可变状态
 * @property isVerifying 是否正在验证的状态可变状态
 * @property verificationMessage 验证结果消息的可变状态
 */
class VerifyReleaseCodeAction(
  private val viewModel: ProViewModel,
  private val context: Context,
  private val releaseCode: MutableState<String>,
  private val isVerifying: MutableState<Boolean>,
  private val verificationMessage: MutableState<String?>
) : () -> Unit {
  /**
   * 执行发行码验证
   *
   * 检查输入的发行码是否为空，如果非空则调用验证流程，
   * 否则显示错误提示信息。
   */
  override fun invoke() {
    if (releaseCode.value.isNotBlank()) {
      isVerifying.value = true
      // Clear the previous result so it does not stay on screen while the new check runs.
      verificationMessage.value = null
      // Only this callback resets isVerifying, so verifyReleaseCode has to invoke it on every
      // outcome or the spinner stays.
      viewModel.verifyReleaseCode(releaseCode.value, VerifyCodeResultCallback(isVerifying, verificationMessage))
      return
    }
    // Whitespace-only input also lands here, and nothing is sent.
    verificationMessage.value = context.getString(R.string.please_enter_code)
  }
}
