package cn.ralbelio.whiteboard.ui.pro

import android.app.Activity

/**
 * Pro 升级对话框的 Stripe 解锁动作
 *
 * <p>处理 Stripe 自动解锁操作，当 Activity 可用时启动解锁流程。
 *
 * @property activity Android Activity 实例，用于启动 Stripe 解锁
 * @property viewModel Pro 功能管理视图模型
 */
class StripeUnlockAction(
  private val activity: Activity?,
  private val viewModel: ProViewModel
) : () -> Unit {
  /**
   * 执行 Stripe 解锁操作
   *
   * 如果有有效的 Activity，则启动 Stripe 自动解锁流程。
   */
  override fun invoke() {
    // With no Activity the tap does nothing, because the unlock flow needs an Activity to start
    // from.
    activity?.let { viewModel.startStripeAutomaticUnlock(it) }
  }
}
