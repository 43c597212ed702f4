/*
 * Sets the bitmap as the board background by calling setImageOnBackground with Color.Transparent
 * as the colour passed alongside it.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel

// 将图片作为透明背景
suspend fun setBitmapOnBackgroundTransparent(bitmap: Bitmap, backgroundViewModel: BackgroundViewModel, whiteboardViewModel: WhiteboardViewModel, context: Context) {
    setImageOnBackground(bitmap, Color.Transparent, backgroundViewModel, whiteboardViewModel, context)
}
