/*
 * Draws a whiteboard page's background and overlays a loading spinner or an error caption on top
 * of it. State flows from BackgroundViewModel (color, full image, tile image, loading flag, error)
 * and the document from WhiteboardViewModel are collected as Compose state. A LaunchedEffect
 * reloads resources whenever the page background or document identity changes, and the collected
 * values are handed to BackgroundUI. Fixed pages are constrained to an aspect ratio, while
 * infinite canvases keep the caller's modifier.
 */
package cn.ralbelio.whiteboard.ui.background

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.PageBackground
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.util.DisplayUtils

@Composable
fun BackgroundLayer(
    whiteboardViewModel: WhiteboardViewModel,
    background: PageBackground?,
    viewModel: BackgroundViewModel,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 1f,
    isInfiniteCanvas: Boolean = false,
    // Extended parameters for canvas background support
    viewportScale: Float = 1f,
    viewportOffset: Offset = Offset.Zero,
    viewportSize: Size = Size.Zero,
    canvasWorldSize: Size = Size.Zero
) {
    val context = LocalContext.current
    val backgroundColor by viewModel.backgroundColor.collectAsState()
    val backgroundImage by viewModel.backgroundImage.collectAsState()
    val tileImage by viewModel.tileImage.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val currentDocument by whiteboardViewModel.currentDocument.collectAsState()
    // Starts from the screen size so the first frame has a usable render size, and is then
    // replaced by the page size once the effect runs.
    val pageSize = remember { mutableStateOf(DisplayUtils.getScreenSize(context)) }
    val documentId = currentDocument?.id
    val refFileName = currentDocument?.metadata?.refFileName

    // Reruns only when the background, document id or reference file name changes, and the
    // persistence manager is initialised before resources are loaded in each run.
    LaunchedEffect(background, documentId, refFileName) {
        pageSize.value = whiteboardViewModel.getCurrentPageSize(context)
        viewModel.initPersistenceManager(context)
        viewModel.loadBackgroundResources(
            context = context,
            documentId = currentDocument?.id,
            refFileName = currentDocument?.metadata?.refFileName,
            pageBackground = background
        )
    }

    // Infinite canvas keeps the given modifier, other pages are constrained to aspectRatio
    val sizeModifier = if (isInfiniteCanvas) {
        modifier
    } else {
        modifier.aspectRatio(aspectRatio)
    }

    Box(modifier = sizeModifier, contentAlignment = Alignment.TopStart) {
        // A zero canvasWorldSize means the caller gave none, so the page size is used instead; for
        // example, passing Size.Zero with a 1080x1920 page renders at 1080x1920.
        val renderSize = canvasWorldSize.takeIf { it != Size.Zero } ?: pageSize.value
        // BackgroundUI fills the Box, and both images are converted from Compose ImageBitmap to
        // Android Bitmap before being passed in.
        BackgroundUI(
            backgroundColor = backgroundColor,
            backgroundBitmap = backgroundImage?.asAndroidBitmap(),
            tileBitmap = tileImage?.asAndroidBitmap(),
            modifier = Modifier.matchParentSize(),
            aspectRatio = aspectRatio,
            isInfiniteCanvas = isInfiniteCanvas,
            // Pass extended parameters for canvas background support
            viewportScale = viewportScale,
            viewportOffset = viewportOffset,
            viewportSize = viewportSize,
            canvasWorldSize = renderSize
        )

        // Declared after BackgroundUI, so the Box draws the spinner above the background.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // Only shown while the error state is non-null, as a small caption over a translucent
        // white strip at the bottom of the page.
        error?.let { errorMsg ->
            Text(
                text = stringResource(R.string.background_load_error, errorMsg),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
                    .background(Color.White.copy(alpha = 0.7f))
                    .padding(4.dp),
                color = Color.Red,
                fontSize = 12.sp
            )
        }
    }
}
