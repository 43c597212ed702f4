package cn.ralbelio.whiteboard.ui.tools

import android.net.Uri

/**
 * 裁剪后的图片结果：在原 Uri 基础上额外携带裁剪后图片的宽高比例。
 * @param widthRatio  裁剪后图片的宽占原图宽的比例
 * @param heightRatio 裁剪后图片的高占原图高的比例
 */
internal data class CroppedImageResult(
    val uri: Uri,
    val widthRatio: Float,
    val heightRatio: Float
)
