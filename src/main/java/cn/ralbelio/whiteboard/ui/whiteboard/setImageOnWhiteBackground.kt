/*
 * Puts a bitmap on the background with a white fill by delegating to setImageOnBackground with
 * Color.White.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel

internal suspend fun setImageOnWhiteBackground(
	bitmap: Bitmap,
	backgroundViewModel: BackgroundViewModel,
	whiteboardViewModel: WhiteboardViewModel,
	context: Context,
) {
	// Only the colour differs from the transparent variant, so shared behaviour belongs in
	// setImageOnBackground.
	setImageOnBackground(
		bitmap,
		Color.White,
		backgroundViewModel,
		whiteboardViewModel,
		context,
	)
}
