/*
 * Shuts down the camera executor on effect disposal, so it accepts no new tasks afterwards.
 */
package cn.ralbelio.whiteboard.ui.scanner

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class ExecutorShutdownDisposable(
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
    }
}
