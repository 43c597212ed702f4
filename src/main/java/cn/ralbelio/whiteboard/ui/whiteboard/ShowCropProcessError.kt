/*
 * Shows a short toast with a fixed message when processing the cropped result fails.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context

// 显示裁剪图片的处理错误消息
suspend fun showCropProcessError(context: Context) {
    android.widget.Toast.makeText(context, "处理裁剪结果时出错", android.widget.Toast.LENGTH_SHORT).show()
}
