/*
 * Reads the display metrics and treats a screen narrower than 600dp as compact. From that class it
 * derives how much of the screen width and height a dialog takes. It also opens the system details
 * settings page for this app.
 */
package cn.ralbelio.whiteboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.geometry.Size

/**
 * 屏幕尺寸相关工具：对话框宽高比例与屏幕宽度分级
 */
object DisplayUtils {
    // 宽度小于 600dp 视为手机（紧凑宽度）
    private const val COMPACT_WIDTH_DP = 600

    /** 屏幕像素尺寸 */
    fun getScreenSize(context: Context): Size {
        val metrics = context.resources.displayMetrics
        return Size(metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat())
    }

    /**
     * Uses screenWidthDp from the current configuration, so the answer can change after rotation
     * or a window resize.
     */
    fun isCompactWidth(context: Context): Boolean =
        context.resources.configuration.screenWidthDp < COMPACT_WIDTH_DP

    fun isRegularWidth(context: Context): Boolean = !isCompactWidth(context)

    /** 对话框占屏幕宽度的比例：手机占满，平板居中留白 */
    fun widthFraction(context: Context): Float = if (isCompactWidth(context)) 1f else 0.7f

    /** 对话框占屏幕高度的比例：手机按给定比例，平板略矮 */
    fun heightFraction(context: Context, fraction: Float): Float =
        if (isCompactWidth(context)) fraction else (fraction * 0.9f).coerceAtMost(1f)
}

/**
 * 打开本应用的系统设置详情页（权限、存储等）
 */
fun openApplicationDetailsSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // A package-scheme URI carrying this app's package name selects whose details page opens.
        data = Uri.fromParts("package", context.packageName, null)
        // NEW_TASK lets the start succeed when the context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
