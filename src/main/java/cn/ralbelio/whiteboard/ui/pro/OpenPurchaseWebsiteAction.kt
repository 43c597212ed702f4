package cn.ralbelio.whiteboard.ui.pro

import android.content.Context

/**
 * Pro 升级对话框的购买网站打开动作
 *
 * <p>处理打开购买网站的操作。
 *
 * @property viewModel Pro 功能管理视图模型
 * @property context Android 上下文
 */
class OpenPurchaseWebsiteAction(
  private val viewModel: ProViewModel,
  private val context: Context
) : () -> Unit {
  /**
   * 打开购买网站
   *
   * 调用视图模型打开购买页面。
   */
  override fun invoke() {
    // This takes a plain Context rather than a nullable Activity, so unlike purchase and Stripe
    // unlock it always runs.
    viewModel.openPurchaseWebsite(context)
  }
}
