package cn.ralbelio.whiteboard.ui.canvas

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

internal class SubmitDetachedDrawOperationCompletion(
    private val showPending: Boolean,
    private val viewModel: CanvasViewModel,
    private val detachedOperation: CanvasViewModel.DetachedDrawOperation,
    private val job: Job
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (showPending) {
            // Removes this operation's pending preview by identity, so equal-looking elements
            // stay.
            viewModel._canvasState.update { state ->
                state.copy(currentElements = state.currentElements.filterNot { it === detachedOperation.operation })
            }
        }
        // Always unregister the job under its lock, however it ended.
        synchronized(viewModel.detachedCommitJobsLock) {
            viewModel.detachedCommitJobs.remove(job)
        }
    }
}
