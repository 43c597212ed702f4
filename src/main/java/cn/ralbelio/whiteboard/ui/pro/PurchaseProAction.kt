package cn.ralbelio.whiteboard.ui.pro

import android.app.Activity
import androidx.compose.runtime.MutableState

/**
 * Pro 升级对话框的购买操作
 *
 * <p>处理 Pro 功能的购买流程，包括 Google Play 服务检查和购买启动。
 *
 * @property activity Android Activity 实例，用于启动购买流程
 * @property isGooglePlayServicesNeeded 是否需要 Google Play 服务的状态可变状态
 * @property showGooglePlayServicesDialog 是否显示 Google Play 服务对话框的状态可变状态
 * @property viewModel Pro 功能管理视图模型
 */
class PurchaseProAction(
  private val activity: Activity?,
  private val isGooglePlayServicesNeeded: MutableState<Boolean>,
  private val showGooglePlayServicesDialog: MutableState<Boolean>,
  private val viewModel: ProViewModel
) : () -> Unit {
  /**
   * 执行购买操作
   *
   * 如果需要 Google Play 服务，显示相应对话框；
   * 否则启动购买流程。
   */
  override fun invoke() {
    // When Play services are needed, only the dialog opens and no purchase starts, even if an
    // Activity is present.
    if (isGooglePlayServicesNeeded.value) {
      showGooglePlayServicesDialog.value = true
    } else {
      // With no Activity the tap is silently ignored.
      activity?.let { viewModel.purchasePro(it) }
    }
  }
}
