/*
 * Shows one editable image as a box the user can drag, resize with its aspect ratio kept, rotate
 * and tap, and reports each change to the parent as a callback keyed by the image id. Gestures
 * write to local position, size and rotation state first, so the box follows the finger before the
 * parent answers. Values from the parent flow back in through keyed effects, except while the
 * matching gesture flag is set. The handles record their layout coordinates, so the container's
 * tap and press handlers can ignore touches on them. The helpers at the end map points between
 * handle, container and parent frames.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Reads id, uri, position, width, height, rotation, scale, aspectRatio and flipX from
 * initialState. When syncPositionDuringDrag is false, the position is sent only at drag end. When
 * longPressTimeoutMillis is null, the platform long-press timeout plus 150 ms is used.
 */
@Composable
fun MovableImageBox(
    initialState: ImageEditorState,
    onPositionChange: (String, Offset) -> Unit,
    onSizeChange: (String, Float) -> Unit,
    onRotationChange: (String, Float) -> Unit,
    onTap: (String) -> Unit,
    onDoubleTap: (String) -> Unit,
    onLongPress: (String) -> Unit,
    onLockTap: (String) -> Unit,
    syncPositionDuringDrag: Boolean = true,
    longPressTimeoutMillis: Long? = null,
    modifier: Modifier = Modifier
) {
    // These are seeded once and have no remember key, so later parent values reach them only
    // through the LaunchedEffect blocks below.
    var position by remember { mutableStateOf(initialState.position) }
    var width by remember { mutableStateOf(initialState.width) }
    var height by remember { mutableStateOf(initialState.height) }
    var rotation by remember { mutableStateOf(initialState.rotation) }

    // Only one gesture should own the transform at a time; these flags gate the sync effects and
    // stop the body drag from moving the box during a handle gesture.
    var isDragging by remember { mutableStateOf(false) }
    var isResizing by remember { mutableStateOf(false) }
    var isRotating by remember { mutableStateOf(false) }

    // Set when the long-press timer fires and cleared by the tap or double tap that follows, so
    // releasing after a long press is not also reported as a tap.
    var didLongPress by remember { mutableStateOf(false) }
    // These stay null until the first layout pass; before then the tap handlers return early and
    // isHandleHit reports no hit.
    var containerCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var resizeHandleCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var rotateHandleCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var lockHandleCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Use rememberUpdatedState to avoid stale callbacks in pointerInput blocks that don't re-key
    val currentOnPositionChange = rememberUpdatedState(onPositionChange)
    val currentOnSizeChange = rememberUpdatedState(onSizeChange)
    val currentOnRotationChange = rememberUpdatedState(onRotationChange)
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnDoubleTap = rememberUpdatedState(onDoubleTap)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    val currentOnLockTap = rememberUpdatedState(onLockTap)
    val currentSyncPositionDuringDrag = rememberUpdatedState(syncPositionDuringDrag)
    // The drag handler is keyed only by id, so reading scale through this holder keeps its
    // conversion current when the parent changes scale.
    val currentScale = rememberUpdatedState(initialState.scale)

    // Update state when initialState changes, unless the matching gesture is in progress
    LaunchedEffect(initialState.position) {
        if (!isDragging) {
            position = initialState.position
        }
    }
    // Width and height are both held back during a resize, because the resize handle writes both
    // of them together.
    LaunchedEffect(initialState.width) {
        if (!isResizing) {
            width = initialState.width
        }
    }
    LaunchedEffect(initialState.height) {
        if (!isResizing) {
            height = initialState.height
        }
    }
    LaunchedEffect(initialState.rotation) {
        if (!isRotating) {
            rotation = initialState.rotation
        }
    }

    // The gradient uses the same colour at both ends, so the border is a single translucent black.
    val borderColor = Color(0x55000000)
    val borderBrush = Brush.linearGradient(
        colors = listOf(borderColor, borderColor)
    )
    val viewConfiguration = LocalViewConfiguration.current
    val density = LocalDensity.current
    // For example, if the platform reports 400 ms, the long-press timer waits 550 ms.
    val actualLongPressTimeout = longPressTimeoutMillis ?: (viewConfiguration.longPressTimeoutMillis + 150L)
    val aspectRatio = initialState.aspectRatio
    // Recomputed only when the aspect ratio changes; the resize handler is also re-keyed on it so
    // it picks up the new vector.
    val diagonalDirection = remember(aspectRatio) { diagonalUnit(initialState.aspectRatio) }
    val handleSize = 32.dp // 手柄的可触摸区域
    val handleInnerSize = 22.dp // 内部视觉大小
    // Extends each handle's hit rectangle by 8 dp on every side when deciding whether a container
    // tap landed on a handle.
    val handleHitSlopPx = with(density) { 8.dp.toPx() } // 命中区域的容差

    Box(
        modifier = modifier
            .offset {
                // The offset is applied before graphicsLayer, so position is in the parent frame
                // and is neither scaled nor rotated; scale and rotation then pivot about the box
                // centre.
                IntOffset(
                    position.x.roundToInt(),
                    position.y.roundToInt()
                )
            }
            .graphicsLayer(
                scaleX = initialState.scale,
                scaleY = initialState.scale,
                rotationZ = rotation
            )
            .onGloballyPositioned { containerCoords = it }
            .drawWithContent {
                // After the content is drawn, a dashed outline is drawn on the box bounds, with 4
                // dp dashes and 4 dp gaps and a 1 dp stroke.
                drawContent()
                // 绘制虚线边框
                val strokeWidth = 1.dp.toPx()
                val dashLength = 4.dp.toPx()
                drawRect(
                    brush = borderBrush,
                    style = Stroke(
                        width = strokeWidth,
                        pathEffect = PathEffect.dashPathEffect(
                            intervals = floatArrayOf(dashLength, dashLength),
                            phase = 0f
                        )
                    )
                )
            }
            .pointerInput(initialState.id) {
                // dragAmount arrives in the box's rotated, scaled frame, so it is rotated by the
                // current angle and multiplied by scale before it moves position. With rotation 90
                // and scale 2, a drag of (10, 0) becomes (0, 10) and then (0, 20) in the parent
                // frame.
                detectDragGestures(
                    onDragStart = { _ ->
                        if (isResizing || isRotating) return@detectDragGestures
                        isDragging = true
                    },
                    onDragEnd = {
                        isDragging = false
                        // Always sync position to parent at drag-end.
                        // When syncPositionDuringDrag is false, this is the only position sync.
                        currentOnPositionChange.value(initialState.id, position)
                    },
                    onDragCancel = {
                        isDragging = false
                    },
                    onDrag = { change, dragAmount ->
                        if (!isDragging) return@detectDragGestures
                        change.consume()

                        // Drag amount is in the rotated local frame; convert it to the parent frame
                        val delta = dragAmount.rotateBy(rotation) * currentScale.value
                        position = Offset(
                            x = position.x + delta.x,
                            y = position.y + delta.y
                        )

                        if (currentSyncPositionDuringDrag.value) {
                            // Each intermediate position goes to the parent here, and onDragEnd
                            // sends the final one again.
                            currentOnPositionChange.value(initialState.id, position)
                        }
                    }
                )
            }
            .pointerInput(initialState.id) {
                // Each callback maps the press offset into container space by passing the same
                // coordinates twice, which leaves the point in the container frame. It then drops
                // touches inside any handle plus slop, so handle touches never become body taps,
                // double taps or long presses.
                detectTapGestures(
                    onDoubleTap = { offset ->
                        val pointerLocal = containerCoords?.let { containerCoords ->
                            pointerInContainer(containerCoords, containerCoords, offset)
                        } ?: return@detectTapGestures
                        // Ignore taps on transform handles
                        if (
                            isHandleHit(containerCoords, resizeHandleCoords, pointerLocal, handleHitSlopPx) ||
                            isHandleHit(containerCoords, rotateHandleCoords, pointerLocal, handleHitSlopPx) ||
                            isHandleHit(containerCoords, lockHandleCoords, pointerLocal, handleHitSlopPx)
                        ) return@detectTapGestures
                        // If a long press already fired, don't also treat this as a double-tap
                        if (didLongPress) {
                            // The flag is reset before returning so that the next double tap is
                            // delivered normally.
                            didLongPress = false
                            return@detectTapGestures
                        }
                        currentOnDoubleTap.value(initialState.id)
                    },
                    onPress = { offset ->
                        val pointerLocal = containerCoords?.let { containerCoords ->
                            pointerInContainer(containerCoords, containerCoords, offset)
                        } ?: return@detectTapGestures
                        // Ignore long press on transform handles
                        if (
                            isHandleHit(containerCoords, resizeHandleCoords, pointerLocal, handleHitSlopPx) ||
                            isHandleHit(containerCoords, rotateHandleCoords, pointerLocal, handleHitSlopPx) ||
                            isHandleHit(containerCoords, lockHandleCoords, pointerLocal, handleHitSlopPx)
                        ) return@detectTapGestures
                        coroutineScope {
                            // coroutineScope waits for this timer or its cancellation, so onPress
                            // does not finish while the timer can still fire.
                            val job = launch {
                                delay(actualLongPressTimeout)
                                didLongPress = true
                                currentOnLongPress.value(initialState.id)
                            }
                            // Returns true on a normal release and false when the gesture is
                            // cancelled, for example when a drag takes it over.
                            val released = tryAwaitRelease()
                            // Cancel the long-press timer if the pointer is released early
                            job.cancel()
                            // A cancelled press has no tap after it to clear the flag, so it is
                            // cleared here. After a normal release that followed a long press, the
                            // flag stays set for onTap to swallow.
                            if (!released) didLongPress = false
                        }
                    },
                    onTap = { offset ->
                        // If tap lands on a handle, ignore parent taps
                        val pointerLocal = containerCoords?.let { containerCoords ->
                            pointerInContainer(containerCoords, containerCoords, offset)
                        } ?: return@detectTapGestures
                        if (
                            isHandleHit(containerCoords, resizeHandleCoords, pointerLocal, handleHitSlopPx) ||
                            isHandleHit(containerCoords, rotateHandleCoords, pointerLocal, handleHitSlopPx) ||
                            isHandleHit(containerCoords, lockHandleCoords, pointerLocal, handleHitSlopPx)
                        ) return@detectTapGestures
                        if (didLongPress) {
                            // Swallow the tap that follows a long press
                            didLongPress = false
                        } else {
                            // Reached only when no long press fired during this press.
                            currentOnTap.value(initialState.id)
                        }
                    }
                )
            }
    ) {
        // The stored size is in dp. Height is kept at 1 dp or more, so the box never measures
        // zero-high.
        Box(
            modifier = Modifier
                .width(width.dp)
                .height(height.coerceAtLeast(1f).dp)
        ) {
            val context = LocalContext.current
            // allowHardware(false) makes Coil decode into a software bitmap, and crossfade(false)
            // shows the image at once without a fade.
            val imageRequest = ImageRequest.Builder(context)
                .data(initialState.uri)
                .allowHardware(false)
                .crossfade(false)
                .build()
            // FillBounds stretches the image to the box, since height is already derived from the
            // aspect ratio. A negative scaleX mirrors only the image and leaves the handles
            // unflipped.
            AsyncImage(
                model = imageRequest,
                contentDescription = stringResource(R.string.movable_image),
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = if (initialState.flipX) -1f else 1f
                    ),
                contentScale = ContentScale.FillBounds
            )

            // 右下角 - 调整大小（保持锁定长宽比）
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(handleSize)
                    .onGloballyPositioned { resizeHandleCoords = it }
                    .pointerInput(initialState.id, aspectRatio) {
                        // The drag in pixels is projected onto the unit diagonal, converted to dp
                        // and clamped to 80..1200, and height is then derived from the ratio. With
                        // ratio 4/3 the diagonal is (0.8, 0.6), so a drag of (20, 10) px gives 22
                        // px, which is 11 dp at density 2; width goes from 300 to 311 and height
                        // to 233.25. onDragStart clears isDragging so the body's onDrag ignores
                        // these events, and only width is reported because the parent can derive
                        // height.
                        detectDragGestures(
                            onDragStart = { _ ->
                                isResizing = true
                                isDragging = false
                            },
                            onDragEnd = {
                                isResizing = false
                                // Sync final size to parent at drag-end
                                currentOnSizeChange.value(initialState.id, width)
                            },
                            onDragCancel = {
                                isResizing = false
                            },
                            onDrag = { change: PointerInputChange, dragAmount: Offset ->
                                change.consume()
                                
                                // 投影到对角线方向，保持宽高比
                                val d = dragAmount.x * diagonalDirection.x + dragAmount.y * diagonalDirection.y
                                val widthDelta = d / density.density
                                
                                val newWidth = (width + widthDelta).coerceIn(80f, 1200f)
                                // Height always follows the image's aspect ratio
                                val newHeight = newWidth / initialState.aspectRatio
                                
                                width = newWidth
                                height = newHeight
                                
                                // Position stays anchored at top-left; the box grows toward +X, +Y
                                currentOnPositionChange.value(initialState.id, position)
                                currentOnSizeChange.value(initialState.id, newWidth)
                            }
                        )
                    }
            ) {
                // 内部小图标，使用视觉大小
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(handleInnerSize)
                        .background(
                            color = ColorSpace.accentBGColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .padding(2.dp)
                ) {
                    // The negative x scale mirrors the expand icon horizontally and shrinks it to
                    // 80 %.
                    Icon(
                        imageVector = Icons.Outlined.OpenInFull,
                        contentDescription = stringResource(R.string.resize),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .scale(-0.8f, 0.8f),
                        tint = Color.White
                    )
                }
            }

            // 右上角 - 旋转
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(handleSize)
                    .onGloballyPositioned { rotateHandleCoords = it }
                    .pointerInput(initialState.id) {
                        // These locals live for the whole handler coroutine and carry each
                        // gesture's starting angle and vector from onDragStart into onDrag.
                        var startAngle = 0f
                        var startVector = Offset.Zero
                        // Both the start and current pointer vectors are measured from the
                        // container centre in its unrotated frame, then rotated by the rotation
                        // current at that moment. The signed angle between them is added to
                        // startAngle. Starting at (100, -100) and moving to (100, 0) gives dot
                        // 10000 and cross 10000, which is 45 degrees, so rotation goes from 0 to
                        // 45. If coordinates are still missing, onDragStart returns before setting
                        // startVector, and onDrag returns early for that event.
                        detectDragGestures(
                            onDragStart = { offset: Offset ->
                                isRotating = true
                                isDragging = false
                                startAngle = rotation
                                // Anchor vector from the container center to the handle, in the parent frame
                                val center = containerCenter(containerCoords) ?: return@detectDragGestures
                                val handleStart = pointerInContainer(containerCoords, rotateHandleCoords, offset)
                                    ?: return@detectDragGestures
                                startVector = Offset(handleStart.x - center.x, handleStart.y - center.y)
                                    .rotateBy(rotation)
                            },
                            onDragEnd = {
                                isRotating = false
                                // Sync final rotation to parent at drag-end
                                currentOnRotationChange.value(initialState.id, rotation)
                            },
                            onDragCancel = {
                                isRotating = false
                            },
                            onDrag = { change: PointerInputChange, _: Offset ->
                                change.consume()
                                
                                val center = containerCenter(containerCoords) ?: return@detectDragGestures
                                val currentLocal = pointerInContainer(containerCoords, rotateHandleCoords, change)
                                    ?: return@detectDragGestures
                                val currentVector = Offset(currentLocal.x - center.x, currentLocal.y - center.y)
                                    .rotateBy(rotation)
                                
                                val delta = Math.toDegrees(angleBetween(startVector, currentVector).toDouble()).toFloat()
                                val newRotation = (startAngle + delta).normalizeDegrees()
                                
                                rotation = newRotation
                                currentOnRotationChange.value(initialState.id, newRotation)
                            }
                        )
                    }
            ) {
                // 内部小图标，使用视觉大小
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(handleInnerSize)
                        .background(
                            color = ColorSpace.accentBGColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .padding(2.dp)
                ) {
                    // The rotate icon is drawn at 90 % of the inner circle.
                    Icon(
                        imageVector = Icons.Default.RotateRight,
                        contentDescription = stringResource(R.string.rotate),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .scale(0.9f),
                        tint = Color.White
                    )
                }
            }

            // 锁定按钮（在旋转按钮左侧）
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-28).dp) // 锁定按钮的位置
                    .size(handleSize)
                    .onGloballyPositioned { lockHandleCoords = it }
                    .pointerInput(initialState.id) {
                        // A tap here only reports the id. The shift of -28 dp on a 32 dp handle
                        // leaves this handle overlapping the rotate handle by 4 dp at the top end.
                        detectTapGestures(
                            onTap = {
                            currentOnLockTap.value(initialState.id)
                        }
                    )
                }
            ) {
                // This inner circle uses the same visual size and colour as the other two handles.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(handleInnerSize)
                        .background(
                            color = ColorSpace.accentBGColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .padding(2.dp)
                ) {
                    // The lock icon is scaled to 78 % inside its circle.
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = stringResource(R.string.canvas_locked),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .scale(0.78f),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Uses the measured size, so the centre is in the container's own untransformed pixel frame; it is
 * null before the first layout.
 */
internal fun containerCenter(containerCoords: LayoutCoordinates?): Offset? {
    val c = containerCoords ?: return null
    return Offset(c.size.width / 2f, c.size.height / 2f)
}

/**
 * Maps a pointer position from the handle's local space into the container's local space, and
 * returns null until both have been positioned.
 */
internal fun pointerInContainer(
    containerCoords: LayoutCoordinates?,
    handleCoords: LayoutCoordinates?,
    change: PointerInputChange
): Offset? {
    val c = containerCoords ?: return null
    val h = handleCoords ?: return null
    return c.localPositionOf(h, change.position)
}

/**
 * Takes a raw local offset instead of a pointer change; the tap handlers pass the container
 * coordinates twice to get the point in the container frame.
 */
internal fun pointerInContainer(
    containerCoords: LayoutCoordinates?,
    handleCoords: LayoutCoordinates?,
    localPosition: Offset
): Offset? {
    val c = containerCoords ?: return null
    val h = handleCoords ?: return null
    return c.localPositionOf(h, localPosition)
}

/**
 * Applies the standard 2D rotation. In screen coordinates, where y points down, positive degrees
 * turn clockwise, matching rotationZ. For example, (1, 0) at 90 degrees becomes (0, 1), which
 * points down. A zero angle returns the receiver without any trigonometry.
 */
internal fun Offset.rotateBy(degrees: Float): Offset {
    if (degrees == 0f) return this
    val rad = Math.toRadians(degrees.toDouble())
    val cosVal = cos(rad)
    val sinVal = sin(rad)
    return Offset(
        (x * cosVal - y * sinVal).toFloat(),
        (x * sinVal + y * cosVal).toFloat()
    )
}

// 计算调整大小时投影到对角线方向的单位向量
// 对角线方向：对于正方形(1:1)，对角线是 (1/√2, 1/√2)
// 对于其他比例，计算从(0,0)到(width, width/aspectRatio)的方向向量
private fun diagonalUnit(aspectRatio: Float): Offset {
    // A zero ratio is replaced by 1 to avoid dividing by zero. For ratio 4/3, height is 0.75,
    // length is 1.25, and the unit vector is (0.8, 0.6).
    val safeRatio = if (aspectRatio == 0f) 1f else aspectRatio
    val height = 1f / safeRatio
    val length = sqrt(1f + height * height)
    return Offset(1f / length, height / length)
}

// Signed angle from a to b, in radians
internal fun angleBetween(a: Offset, b: Offset): Float {
    // atan2 of the cross and dot products gives the signed angle in the range -pi..pi, and it is
    // positive when b lies clockwise from a on screen. For a = (1, 0) and b = (0, 1), dot is 0 and
    // cross is 1, which gives pi/2.
    val dot = a.x * b.x + a.y * b.y
    val cross = a.x * b.y - a.y * b.x
    return atan2(cross, dot)
}

/**
 * The handle's top-left corner is mapped into the container frame, the handle rectangle is grown
 * by extraPx on each side, and the test includes the edges. A 32 dp handle at density 2 is 64 px
 * wide, so with 16 px of slop it is tested as a 96 px square. The result is false while either set
 * of coordinates is missing.
 */
internal fun isHandleHit(
    containerCoords: LayoutCoordinates?,
    handleCoords: LayoutCoordinates?,
    pointInContainer: Offset,
    extraPx: Float
): Boolean {
    val c = containerCoords ?: return false
    val h = handleCoords ?: return false
    val topLeft = c.localPositionOf(h, Offset.Zero)
    val size = h.size
    val left = topLeft.x - extraPx
    val top = topLeft.y - extraPx
    val right = topLeft.x + size.width + extraPx
    val bottom = topLeft.y + size.height + extraPx
    return pointInContainer.x in left..right && pointInContainer.y in top..bottom
}

/**
 * Kotlin's % keeps the sign of the dividend, so negative results are shifted up by 360. For
 * example, -30 becomes 330 and 725 becomes 5.
 */
internal fun Float.normalizeDegrees(): Float {
    var value = this % 360f
    if (value < 0) value += 360f
    return value
}

@JvmName("rotateOffsetBy")
internal fun rotateBy(offset: Offset, degrees: Float): Offset = offset.rotateBy(degrees)

@JvmName("normalizeDegreesOf")
internal fun normalizeDegrees(degrees: Float): Float = degrees.normalizeDegrees()
