package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.roundToInt

/**
 * The locked image layers, without handles, where they stand in canvas coordinates: page coordinates
 * inside the page, world coordinates on the infinite canvas, drawn there with WhiteboardCanvas's
 * transform (world - world size / 2) * scale + viewport centre + offset.
 */
@Composable
fun LockedImageLayers(
    states: List<ImageEditorState>,
    isInfiniteCanvas: Boolean,
    viewportScale: Float,
    viewportOffset: Offset,
    viewportSize: Size,
    canvasWorldSize: Size
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier.fillMaxSize().graphicsLayer {
            if (!isInfiniteCanvas) return@graphicsLayer
            val scale = viewportScale.coerceAtLeast(0.01f)
            transformOrigin = TransformOrigin(0f, 0f)
            scaleX = scale
            scaleY = scale
            translationX = viewportOffset.x + viewportSize.width / 2f - canvasWorldSize.width / 2f * scale
            translationY = viewportOffset.y + viewportSize.height / 2f - canvasWorldSize.height / 2f * scale
        }
    ) {
        states.forEach { state ->
            key(state.id) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(state.uri).allowHardware(false).build(),
                    contentDescription = null,
                    modifier = Modifier
                        .offset { IntOffset(state.position.x.roundToInt(), state.position.y.roundToInt()) }
                        // A layer larger than the viewport keeps its size and its top left corner.
                        .wrapContentSize(Alignment.TopStart, unbounded = true)
                        .graphicsLayer(
                            scaleX = if (state.flipX) -state.scale else state.scale,
                            scaleY = state.scale,
                            rotationZ = state.rotation
                        )
                        .size(state.width.dp, state.height.coerceAtLeast(1f).dp),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}
