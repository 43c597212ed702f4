/*
 * Shows an optional bitmap inside a box held to a given width-to-height ratio, over a transparent
 * fill, so the box keeps its size whether or not a bitmap is present.
 */
package cn.ralbelio.whiteboard.ui.background

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

@Composable
fun CanvasBitmapUI(
    canvasBitmap: Bitmap?,
    modifier: Modifier = Modifier,
    /** 控制宽高比：1.0代表正方形(1:1)，4/3代表4:3 */
    aspectRatio: Float = 1.0f
) {
    // Height follows from width here: width 400 with ratio 4/3 gives height 300. Compose rejects a
    // ratio of zero or below.
    Box(
        modifier = modifier.aspectRatio(aspectRatio),
        contentAlignment = Alignment.TopStart
    ) {
        // 底层透明背景
        Box(modifier = Modifier.fillMaxSize().background(Color.Transparent))

        // 渲染位图
        if (canvasBitmap != null) {
            // Fit scales the bitmap evenly to lie wholly inside the box, so a bitmap of another
            // ratio leaves empty bands, centered by the Image's default alignment.
            Image(
                bitmap = canvasBitmap.asImageBitmap(),
                contentDescription = "Background Image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}
