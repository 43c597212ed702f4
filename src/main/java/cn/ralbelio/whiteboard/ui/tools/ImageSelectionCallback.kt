package cn.ralbelio.whiteboard.ui.tools

import android.graphics.Bitmap
import android.net.Uri

/**
 * 图片选择回调接口。
 */
interface ImageSelectionCallback {
    /** 跳转相机 */
    fun launchCamera()
    /** 跳转相册 */
    fun launchGallery()
    /** 跳转扫描仪 */
    fun launchBackgroundScanner()
    /** 将背景模板图应用到白板背景 */
    fun applyBackgroundTemplate(bitmap: Bitmap)
    /** 拉起 ImageEditKit 页面 */
    fun launchImageEditKit(inputUri: Uri? = null)
    /** 设置图片处理模式（是否为背景） */
    fun setImageProcessMode(isBackground: Boolean)
}
