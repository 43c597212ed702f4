/*
 * Suspending function object that takes a coroutine scope and, when invoked, calls redo on the
 * canvas view model.
 */
package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import kotlinx.coroutines.CoroutineScope

class RedoCanvas(private val canvasViewModel: CanvasViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        canvasViewModel.redo()
    }
}
