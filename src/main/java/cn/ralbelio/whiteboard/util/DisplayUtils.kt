package cn.ralbelio.whiteboard.util

import android.content.Context
import androidx.compose.ui.geometry.Size

object DisplayUtils {

    /**
     * 屏幕尺寸（像素）
     */
    fun getScreenSize(context: Context): Size {
        val metrics = context.resources.displayMetrics
        return Size(metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat())
    }
}
