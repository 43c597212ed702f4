/*
 * Opens the crop activity for an image. It passes along the target's previous input URI, and
 * passes the target itself only if it still matches the current document. Errors show a toast,
 * cancellation is rethrown, and launchingCropEditor is reset in every outcome.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import cn.ralbelio.whiteboard.ui.imagecrop.BackgroundCropTarget
import cn.ralbelio.whiteboard.ui.imagecrop.CanvasImageCropActivity
import java.util.concurrent.CancellationException

internal suspend fun launchImageEditKit(
    target: BackgroundCropTarget?,
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    inputUri: Uri,
    whiteboardViewModel: WhiteboardViewModel,
    launchingCropEditor: MutableState<Boolean>
) {
    try {
        // A failure to resolve the previous input only drops it; cancellation still propagates
        val previousInputUri = try {
            target?.inputUri(context)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (error: Exception) {
            null
        }
        // A target that no longer matches the current document is passed as null, so the activity
        // receives no target.
        val expectedTarget = target?.takeIf { it.matches(whiteboardViewModel.currentDocument.value) }
        launcher.launch(
            CanvasImageCropActivity.createIntent(
                context,
                inputUri,
                expectedTarget,
                previousInputUri
            )
        )
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (error: Exception) {
        error.printStackTrace()
        Toast.makeText(context, "图片裁剪工具暂不可用", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success, failure or cancellation, so the flag never stays set once this
        // function returns.
        launchingCropEditor.value = false
    }
}
