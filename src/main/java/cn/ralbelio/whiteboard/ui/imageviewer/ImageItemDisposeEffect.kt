/*
 * Compose dispose result that cancels the supplied coroutine job when its effect is disposed.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

class ImageItemDisposeEffect(
    private val job: Job
) : DisposableEffectResult {
    override fun dispose() {
        // 取消图片加载任务
        job.cancel()
    }
}
