/*
 * Provides two full-screen overlays that dim everything beneath them with 50% black and center a
 * spinner. ExportProgressIndicator places the spinner and a localized "exporting" label on a
 * rounded card in the theme's surface colour. SavingProgressIndicator shows only the bare spinner
 * on the dimmed backdrop. Neither function takes parameters or keeps state, so the caller shows an
 * overlay by composing it and hides it by removing it. Because each overlay fills its parent, the
 * caller must place it last in a Box over the content for the dimming to cover the screen.
 */
package cn.ralbelio.whiteboard.ui.export

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

/*
 * ExportProgressIndicator 顶层 composable，用于在导出过程中显示全屏半透明遮罩和中央提示。
 * 遮罩背景使用半透明黑色，内容为圆形进度条和提示文字。
 */
@Composable
fun ExportProgressIndicator() {
    // 整屏遮罩Box
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        // 提示内容Box，背景为主题的surface色
        Box(
            modifier = Modifier
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = MaterialTheme.shapes.medium
                )
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // 垂直排列进度条和文字
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No progress value is given, so the spinner animates without showing how far the
                // export has got.
                CircularProgressIndicator()
                // A 16dp gap separates the spinner from the label inside the card's 24dp padding.
                Spacer(modifier = Modifier.height(16.dp))
                // The label comes from a string resource, so it follows the device locale and the
                // card's width adapts to the text length.
                Text(
                    text = stringResource(R.string.exporting),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

/*
 * SavingProgressIndicator 顶层 composable，在保存（包括导出前的强制保存）进行时显示全屏半透明遮罩和
 * 中央的圆形进度条。
 */
@Composable
fun SavingProgressIndicator() {
    // Uses the same backdrop as the export overlay but has no card, so the spinner sits directly
    // on the dimmed screen and shows no label.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator()
    }
}
