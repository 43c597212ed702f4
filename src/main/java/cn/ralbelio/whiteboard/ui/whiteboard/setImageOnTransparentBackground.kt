/*
 * Puts a bitmap on the background with a transparent fill by delegating to setImageOnBackground
 * with Color.Transparent.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel

internal suspend fun setImageOnTransparentBackground(
	bitmap: Bitmap,
	backgroundViewModel: BackgroundViewModel,
	whiteboardViewModel: WhiteboardViewModel,
	context: Context,
) {
	// Only the colour argument differs from setImageOnWhiteBackground, so shared behaviour belongs
	// in setImageOnBackground.
	setImageOnBackground(
		bitmap,
		Color.Transparent,
		backgroundViewModel,
		whiteboardViewModel,
		context,
	)
}
