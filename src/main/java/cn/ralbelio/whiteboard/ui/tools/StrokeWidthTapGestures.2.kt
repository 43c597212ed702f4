package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.pro.ProViewModel

/**
 * Wires one quick-width button: a long press opens the picker for its slot, and a tap selects its
 * width.
 */
private class StrokeWidthTapGestures(
    private val index: Int,
    private val longPressStrokeWidthIndex: MutableState<Int>,
    private val showStrokeWidthPicker: MutableState<Boolean>,
    private val isLastSize: Boolean,
    private val toolsViewModel: ToolsViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val proViewModel: ProViewModel,
    private val bottomToolbarState: State<BottomToolbarState>
) {

    /**
     * Suspends inside detectTapGestures while the pointer input scope is active. Both handlers
     * share the same state holders, so a long press and a last-size tap set the one slot index the
     * picker edits.
     */
    suspend fun handle(scope: PointerInputScope) {
        scope.detectTapGestures(
            onLongPress = LongPressStrokeWidthAction(
                index = index,
                longPressStrokeWidthIndex = longPressStrokeWidthIndex,
                showStrokeWidthPicker = showStrokeWidthPicker
            ),
            onTap = TapStrokeWidthAction(
                isLastSize = isLastSize,
                toolsViewModel = toolsViewModel,
                index = index,
                context = context,
                canvasViewModel = canvasViewModel,
                proViewModel = proViewModel,
                bottomToolbarState = bottomToolbarState,
                longPressStrokeWidthIndex = longPressStrokeWidthIndex,
                showStrokeWidthPicker = showStrokeWidthPicker
            )
        )
    }
}
