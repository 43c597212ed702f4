package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

/**
 * The main screen: the page's background and canvas with the toolbars and the dialogs they open.
 */
@Composable
fun WhiteboardScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .testTag("whiteboard_screen")
    )
}
