/*
 * Shows a short toast asking the user to choose a smaller image because this one is too large.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast

/**
 * 显示图片过大提示
 */
internal fun showImageTooLargeToast(context: Context) {
    Toast.makeText(context, "图片太大，请选择较小的图片", Toast.LENGTH_SHORT).show()
}
