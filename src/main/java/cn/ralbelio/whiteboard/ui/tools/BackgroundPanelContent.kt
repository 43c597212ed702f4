package cn.ralbelio.whiteboard.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.background.CustomBackgroundPreferences
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel

/**
 * Composable body of the background panel, passed around as a function value.
 */
class BackgroundPanelContent(
    private val backgroundViewModel: BackgroundViewModel,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val showBGTools: MutableState<Boolean>,
    private val imageSelectionCallback: ImageSelectionCallback
) {

    // A plain composable operator: a class can't implement a @Composable function type (it gets no
    // composable invoke bridge), so callers invoke it from their own composable lambda.
    @Composable
    operator fun invoke() {
        // Collected so the selected colour recomposes when the view model's colour changes.
        val currentBackgroundColor by backgroundViewModel.backgroundColor
            .collectAsState()

        // Handlers are rebuilt on each recomposition, and both close the panel after applying.
        CustomBackgroundPreferences(
            initialColor = currentBackgroundColor,
            onColorSelected = BackgroundColorChangeHandler(
                backgroundViewModel,
                whiteboardViewModel,
                showBGTools
            ),
            onImageSelected = BackgroundTemplateHandler(
                imageSelectionCallback,
                showBGTools
            )
        )
    }
}
