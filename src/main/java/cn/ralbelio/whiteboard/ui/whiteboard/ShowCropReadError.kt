/*
 * Shows a short toast with a fixed message when reading the cropped result fails.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

// 显示读取裁剪结果失败的消息
suspend fun showCropReadError(context: Context) {
    android.widget.Toast.makeText(context, "读取裁剪结果失败", android.widget.Toast.LENGTH_SHORT).show()
}
