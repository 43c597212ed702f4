/*
 * Holds one shared composable lambda that draws the default refresh icon, so callers reuse it.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 组合单例类，存放不捕获外部状态的Composable lambda。
 */
object ComposableSingletonsImageBrowserKt {
  /**
   * The content description gives accessibility services the spoken label Refresh.
   */
  internal val lambda_1: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Refresh,
          contentDescription = "Refresh"
      )
  }
}
