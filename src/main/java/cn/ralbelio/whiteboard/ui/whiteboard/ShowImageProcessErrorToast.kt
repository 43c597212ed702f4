/*
 * Shows a short toast telling the user that processing the image failed.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast

/**
 * 显示图片处理错误提示
 */
internal fun showImageProcessErrorToast(context: Context) {
    Toast.makeText(context, "处理图片时出错", Toast.LENGTH_SHORT).show()
}
