/*
 * Draws one text object as a box that can be dragged, resized and rotated inside a container, with
 * three handles placed in container coordinates. Local copies of position, width and rotation
 * follow the finger during a gesture and are reported through the callbacks. LaunchedEffects copy
 * new values in from initialState only while that property is not being dragged. A graphics layer
 * scales and rotates the box around its centre, and toGlobal repeats that transform so the
 * handles, the visibility test and the rotation pivot match what is drawn. Handles are clamped
 * into viewportBounds and shown only while the box overlaps it; the lock handle hands onLockTap a
 * snapshot of the laid-out text.
 */
package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toOffset
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

/**
 * viewportBounds uses the same container coordinates as position. syncPositionDuringDrag decides
 * whether onPositionChange also fires on every drag step, or only once at drag end.
 */
@Composable
fun MovableTextBox(
    initialState: TextEditorState,
    onPositionChange: (String, Offset) -> Unit,
    onWidthChange: (String, Float) -> Unit,
    onRotationChange: (String, Float) -> Unit,
    onTap: (String) -> Unit,
    onDoubleTap: (String) -> Unit,
    onLongPress: (String) -> Unit,
    onLockTap: (String, TextPreviewSnapshot) -> Unit,
    viewportBounds: Rect,
    syncPositionDuringDrag: Boolean = true,
    modifier: Modifier = Modifier
) {
    val id = initialState.id

    // Keyed on id, so a different text object starts from its own initial values rather than the
    // previous box's live ones.
    val position = remember(id) { mutableStateOf(initialState.position) }
    val width = remember(id) { mutableStateOf(initialState.width) }
    val rotation = remember(id) { mutableStateOf(initialState.rotation) }

    // These flags gate the LaunchedEffects below, so an upstream update cannot overwrite a value
    // the user is changing.
    var isDraggingPosition by remember { mutableStateOf(false) }
    var isDraggingWidth by remember { mutableStateOf(false) }
    var isDraggingRotation by remember { mutableStateOf(false) }
    // Measured outside the bottom padding, so it covers the text plus the handle-height strip
    // beneath it; it is the unscaled, unrotated layout size.
    var contentSize by remember { mutableStateOf(Size.Zero) }
    var textLayoutResult by remember(id) { mutableStateOf<TextLayoutResult?>(null) }
    // Top-left of the Text relative to the box, rounded to whole pixels; null until the Text has
    // been positioned.
    var textOffset by remember(id) { mutableStateOf<Offset?>(null) }
    var textLayoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Kept as State objects so vectorAt, called from inside the rotation drag, always reads the
    // most recent coordinates.
    val rotationContainerCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val rotationHandleCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // The pointerInput blocks are keyed only on id (and density), so they survive recomposition;
    // reading callbacks and flags through these updated states gives them current values without
    // restarting a gesture.
    val onPositionChangeState = rememberUpdatedState(onPositionChange)
    val onWidthChangeState = rememberUpdatedState(onWidthChange)
    val onRotationChangeState = rememberUpdatedState(onRotationChange)
    val onTapState = rememberUpdatedState(onTap)
    val onDoubleTapState = rememberUpdatedState(onDoubleTap)
    val onLongPressState = rememberUpdatedState(onLongPress)
    val onLockTapState = rememberUpdatedState(onLockTap)
    val syncPositionDuringDragState = rememberUpdatedState(syncPositionDuringDrag)

    val density = LocalDensity.current
    // A non-finite or non-positive scale falls back to 1, which keeps the scale arithmetic in the
    // drag handlers finite.
    val objectScale = initialState.scale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val objectScaleState = rememberUpdatedState(objectScale)
    val handleSize = 32.dp
    // Handle placement below works in container pixels, so the handle size is converted once here.
    val handleSizePx = with(density) { handleSize.toPx() }

    // A snapshot exists only once the box has a non-zero size and the Text offset is known.
    // Position is rounded the same way the offset modifier rounds it, e.g. (10.6, 3.2) becomes
    // (11, 3).
    val textPreview = textLayoutResult
        ?.takeIf { contentSize.width > 0f && contentSize.height > 0f && textOffset != null }
        ?.let { layout ->
            textOffset?.let { offset ->
                TextPreviewSnapshot(
                    layout,
                    IntSize(contentSize.width.roundToInt(), contentSize.height.roundToInt()),
                    offset,
                    Offset(
                        position.value.x.roundToInt().toFloat(),
                        position.value.y.roundToInt().toFloat()
                    ),
                    initialState.color
                )
            }
        }
    // Read by the lock handle's tap detector, which keeps running across recompositions.
    val currentTextPreview = rememberUpdatedState(textPreview)

    // An upstream position applies only when no position drag is running; during a drag the local
    // value keeps following the finger.
    LaunchedEffect(initialState.position) {
        if (!isDraggingPosition) {
            position.value = initialState.position
        }
    }
    LaunchedEffect(initialState.width) {
        if (!isDraggingWidth) {
            width.value = initialState.width
        }
    }
    LaunchedEffect(initialState.rotation) {
        if (!isDraggingRotation) {
            rotation.value = initialState.rotation
        }
    }

    // The graphics layer rotates and scales around the box centre, so the pivot is the top-left
    // position plus half the measured size; position (100, 50) with size 200×80 gives pivot (200,
    // 90).
    val pivotOffset = Offset(contentSize.width / 2f, contentSize.height / 2f)
    val globalPivot = position.value + pivotOffset
    val globalPivotState = rememberUpdatedState(globalPivot)

    // Maps a point of the unscaled, unrotated box into container coordinates.
    fun toGlobal(offset: Offset) = globalPivot + ((offset - pivotOffset) * objectScale).rotateBy(rotation.value)

    // Its coordinates form the frame for position, handle offsets, viewportBounds and the rotation
    // vectors.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { rotationContainerCoordinates.value = it }
    ) {
        // Modifier order matters: offset and wrapContentSize place the box before the graphics
        // layer, and the pointerInput blocks come after it, so drag amounts arrive in the box's
        // own unrotated, unscaled frame.
        Box(
            modifier = Modifier
                .offset { position.value.toIntOffset() }
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .graphicsLayer(
                    scaleX = objectScale,
                    scaleY = objectScale,
                    rotationZ = rotation.value,
                    transformOrigin = TransformOrigin.Center
                )
                .width(width.value.dp)
                .testTag("movable_text_$id")
                .onSizeChanged { contentSize = Size(it.width.toFloat(), it.height.toFloat()) }
                .onGloballyPositioned { textLayoutCoordinates = it }
                .drawWithContent { drawContent() }
                .pointerInput(id) {
                    // At drag end the position is reported once more, rounded to whole pixels,
                    // before the flag is cleared; a cancelled drag reports nothing and keeps the
                    // local position.
                    detectDragGestures(
                        onDragStart = { isDraggingPosition = true },
                        onDragEnd = {
                            val finalPosition =
                                IntOffset(
                                    position.value.x.roundToInt(),
                                    position.value.y.roundToInt()
                                )
                            onPositionChangeState.value(id, finalPosition.toOffset())
                            isDraggingPosition = false
                        },
                        onDragCancel = {
                            isDraggingPosition = false
                        }
                    ) { change, dragAmount ->
                        val delta = dragAmount.rotateBy(rotation.value) * objectScaleState.value
                        // The drag is converted from the box frame into container movement by
                        // rotating it by the box angle and multiplying by the scale; with rotation
                        // 90 and scale 2, a local drag of (10, 0) moves the box by (0, 20).
                        position.value = position.value + delta
                        // When sync is off, listeners see only the final rounded position.
                        if (syncPositionDuringDragState.value) {
                            onPositionChangeState.value(id, position.value)
                        }
                        // Consuming the change stops the parent from handling the same pointer
                        // movement.
                        change.consume()
                    }
                }
                .pointerInput(id) {
                    // Kept in a separate pointerInput so taps, double taps and long presses are
                    // detected alongside dragging; only the id is passed on.
                    detectTapGestures(
                        onDoubleTap = {
                            onDoubleTapState.value(id)
                        },
                        onLongPress = {
                            onLongPressState.value(id)
                        },
                        onTap = {
                            onTapState.value(id)
                        }
                    )
                }
                .padding(bottom = handleSize)
        ) {
            // Line height is 1.5 times the font size, so 20.sp text gets 30.sp lines.
            Text(
                text = initialState.text,
                color = initialState.color,
                fontSize = initialState.fontSize,
                onTextLayout = { textLayoutResult = it },
                textAlign = TextAlign.Start,
                style = TextStyle(
                    lineHeight = initialState.fontSize.value.times(1.5f).sp
                ),
                modifier = Modifier
                    .padding(4.dp)
                    .onGloballyPositioned { textCoordinates ->
                        textLayoutCoordinates?.let { layoutCoordinates ->
                            val childOffset =
                                layoutCoordinates.localPositionOf(textCoordinates, Offset.Zero)
                            // Stored rounded so the preview snapshot lines up with whole-pixel
                            // drawing.
                            textOffset = Offset(
                                childOffset.x.roundToInt().toFloat(),
                                childOffset.y.roundToInt().toFloat()
                            )
                        }
                    }
            )
        }

        // The four corners of the measured box, mapped through the same scale and rotation as the
        // graphics layer.
        val corners = listOf(
            toGlobal(Offset.Zero),
            toGlobal(Offset(contentSize.width, 0f)),
            toGlobal(Offset(0f, contentSize.height)),
            toGlobal(Offset(contentSize.width, contentSize.height)),
        )
        // Axis-aligned bounds of the rotated box, used only to decide whether the handles are
        // shown.
        val boundingBox = Rect(
            left = corners.minOf { it.x },
            top = corners.minOf { it.y },
            right = corners.maxOf { it.x },
            bottom = corners.maxOf { it.y }
        )

        // Handles are skipped until the box has been measured, while the viewport is empty, or
        // when the box lies wholly outside it.
        if (contentSize != Size.Zero && !viewportBounds.isEmpty && boundingBox.overlaps(viewportBounds)) {
            // The rotation handle keeps one handle width of room on the left for the lock handle.
            val rotationHandleBounds = viewportBounds.copy(
                left = (viewportBounds.left + handleSizePx).coerceAtMost(viewportBounds.right - handleSizePx)
            )
            // Targets the box's top-right handle-sized cell, mapped through the transform, then
            // clamped into the narrowed bounds.
            val rotationHandlePosition = visibleHandlePosition(
                center = toGlobal(Offset(contentSize.width - handleSizePx / 2f, handleSizePx / 2f)),
                viewport = rotationHandleBounds,
                handleSize = handleSizePx
            )
            // Targets the bottom-right cell, which lies in the padded strip under the text;
            // declared var because it may be moved below.
            var widthHandlePosition = visibleHandlePosition(
                center = toGlobal(Offset(
                    contentSize.width - handleSizePx / 2f,
                    contentSize.height - handleSizePx / 2f
                )),
                viewport = viewportBounds,
                handleSize = handleSizePx
            )
            // The centre is half a handle left of and half a handle below the rotation handle's
            // top-left, which puts the lock one handle width to its left in the same row; a
            // rotation handle at (300, 40) with 32 px handles gives a lock at (268, 40) before
            // clamping.
            val lockHandlePosition = visibleHandlePosition(
                center = rotationHandlePosition + Offset(-handleSizePx / 2f, handleSizePx / 2f),
                viewport = viewportBounds,
                handleSize = handleSizePx
            )

            // Move the width handle away when it covers the rotation or lock handle.
            val overlapsRotationHandle = Rect(widthHandlePosition, Size(handleSizePx, handleSizePx))
                .overlaps(Rect(rotationHandlePosition, Size(handleSizePx, handleSizePx)))
            val overlapsLockHandle = Rect(widthHandlePosition, Size(handleSizePx, handleSizePx))
                .overlaps(Rect(lockHandlePosition, Size(handleSizePx, handleSizePx)))
            if (overlapsRotationHandle || overlapsLockHandle) {
                // The width handle moves one row below the rotation handle when two rows fit above
                // the viewport bottom, otherwise one row above it, keeping its x; with 32 px
                // handles, rotation y 500 and bottom 600, 564 ≤ 600, so y becomes 532.
                val shiftedY = if (
                    rotationHandlePosition.y + 2f * handleSizePx <= viewportBounds.bottom
                ) {
                    rotationHandlePosition.y + handleSizePx
                } else {
                    rotationHandlePosition.y - handleSizePx
                }
                // Clamped again so the shifted handle still lies inside the viewport.
                widthHandlePosition = visibleHandlePosition(
                    center = Offset(
                        widthHandlePosition.x + handleSizePx / 2f,
                        shiftedY + handleSizePx / 2f
                    ),
                    viewport = viewportBounds,
                    handleSize = handleSizePx
                )
            }

            // This handle sits outside the graphics layer, so its drag arrives in container pixels
            // and is turned back into the box frame by rotating by the negative angle and dividing
            // by the scale.
            TextHandle(
                position = widthHandlePosition,
                modifier = Modifier.pointerInput(id, density.density) {
                    detectDragGestures(
                        onDragStart = { isDraggingWidth = true },
                        onDragEnd = {
                            onWidthChangeState.value(id, width.value)
                            isDraggingWidth = false
                        },
                        onDragCancel = { isDraggingWidth = false }
                    ) { change, dragAmount ->
                        val local = dragAmount.rotateBy(-rotation.value) / objectScaleState.value
                        // With rotation 0, scale 2 and density 2, a 40 px drag to the right
                        // becomes a 20 px local move, which is 10 dp, so a width of 150 dp becomes
                        // 160 dp.
                        val dx = with(density) { local.x.toDp() }
                        // 限制最小宽度为 100dp
                        val newWidth = (width.value + dx.value).coerceAtLeast(100f)
                        width.value = newWidth
                        // Unlike position, width is reported on every step as well as at drag end.
                        onWidthChangeState.value(id, newWidth)
                        change.consume()
                    }
                },
                content = {
                    Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color.White)
                }
            )
            // Its coordinates are recorded so vectorAt can map touch points from this moving
            // handle into the container frame.
            TextHandle(
                position = rotationHandlePosition,
                modifier = Modifier
                    .onGloballyPositioned { rotationHandleCoordinates.value = it }
                    .pointerInput(id) {
                        // These start values live in the pointerInput coroutine and are refreshed
                        // at each drag start. If coordinates are not yet known, the start vector
                        // is zero, for which atan2 returns 0.
                        var startRotation = 0f
                        var startVector = Offset.Zero
                        detectDragGestures(
                            onDragStart = { touchPoint ->
                                isDraggingRotation = true
                                startRotation = rotation.value
                                startVector = vectorAt(rotationContainerCoordinates, rotationHandleCoordinates, globalPivotState, touchPoint) ?: Offset.Zero
                            },
                            onDragEnd = {
                                onRotationChangeState.value(id, rotation.value)
                                isDraggingRotation = false
                            },
                            onDragCancel = {
                                isDraggingRotation = false
                            },
                            onDrag = { change, _ ->
                                val currentVector = vectorAt(rotationContainerCoordinates, rotationHandleCoordinates, globalPivotState, change.position)
                                if (currentVector != null) {
                                    // The turn is the angle between the pivot-to-finger vectors at
                                    // drag start and now; a start of (100, 0) and a current of (0,
                                    // 100) give π/2, so 90 degrees are added to the start
                                    // rotation.
                                    val dAngle = atan2(currentVector.y, currentVector.x) -
                                        atan2(startVector.y, startVector.x)
                                    rotation.value = startRotation + Math.toDegrees(dAngle.toDouble()).toFloat()
                                    // Rotation is reported on each step and again at drag end; a
                                    // step whose vector cannot be computed changes nothing and is
                                    // not consumed.
                                    onRotationChangeState.value(id, rotation.value)
                                    change.consume()
                                }
                            }
                        )
                    },
                content = {
                    Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White)
                }
            )

            // Taps do nothing until a preview snapshot exists; the latest one is read through
            // currentTextPreview.
            TextHandle(
                position = lockHandlePosition,
                modifier = Modifier.pointerInput(id) {
                    detectTapGestures {
                        currentTextPreview.value?.let { snapshot ->
                            onLockTapState.value(id, snapshot)
                        }
                    }
                },
                content = {
                    Icon(Icons.Default.Lock, contentDescription = null, tint = Color.White)
                }
            )
        }
    }
}

/**
 * Places a 32 dp touch target at a pixel position in the container and centres a 22 dp accent
 * circle inside it. The caller's modifier comes after offset and size, so its pointer input covers
 * the whole 32 dp area.
 */
@Composable
private fun TextHandle(
    position: Offset,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .offset { position.toIntOffset() }
            .size(32.dp)
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(ColorSpace.accentBGColor.copy(alpha = 0.8f), CircleShape)
                .padding(2.dp),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/**
 * Turns a handle centre into a top-left clamped so the whole handle stays inside the viewport. If
 * the viewport is smaller than a handle, the upper bound is raised to the lower one, so coerceIn
 * gets a valid range and the handle sticks to the left or top edge. With viewport 0..100, handle
 * 32 and centre (110, 50), the top-left (94, 34) is clamped to (68, 34).
 */
private fun visibleHandlePosition(center: Offset, viewport: Rect, handleSize: Float): Offset {
    val topLeft = center - Offset(handleSize / 2f, handleSize / 2f)
    return Offset(
        x = topLeft.x.coerceIn(viewport.left, (viewport.right - handleSize).coerceAtLeast(viewport.left)),
        y = topLeft.y.coerceIn(viewport.top, (viewport.bottom - handleSize).coerceAtLeast(viewport.top)),
    )
}

/**
 * Vector from the box pivot to a point of the handle, in container coordinates.
 */
internal fun vectorAt(
    container: State<LayoutCoordinates?>,
    handle: State<LayoutCoordinates?>,
    pivot: State<Offset>,
    localPosition: Offset
): Offset? {
    // If either set of coordinates is unknown, the result is null and the caller skips that drag
    // step.
    val containerCoordinates = container.value ?: return null
    val handleCoordinates = handle.value ?: return null
    // The position is local to the handle, which itself moves as the box rotates. Mapping it into
    // container coordinates keeps the start and current vectors in one frame.
    return containerCoordinates.localPositionOf(handleCoordinates, localPosition) - pivot.value
}

/**
 * Rounds each axis to the nearest whole pixel for the offset modifiers.
 */
private fun Offset.toIntOffset(): IntOffset =
    IntOffset(x.roundToInt(), y.roundToInt())

/**
 * Rotates by angle degrees in screen space, where y points down, matching the graphics layer's
 * rotationZ; (1, 0) rotated by 90 gives (0, 1).
 */
internal fun Offset.rotateBy(angle: Float): Offset {
    val rad = Math.toRadians(angle.toDouble())
    return Offset(
        x = (x * cos(rad) - y * sin(rad)).toFloat(),
        y = (x * sin(rad) + y * cos(rad)).toFloat()
    )
}

/**
 * Icon content showing the scale_horizon drawable, labelled with the adjust_width string and
 * tinted white.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.scale_horizon),
        contentDescription = stringResource(R.string.adjust_width),
        tint = Color.White
    )
}

/**
 * Icon content for rotating, labelled with the rotate string.
 */
private val lambda2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.RotateRight,
        contentDescription = stringResource(R.string.rotate),
        tint = Color.White
    )
}

/**
 * Icon content for the lock, labelled with the canvas_locked string.
 */
private val lambda3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = stringResource(R.string.canvas_locked),
        tint = Color.White
    )
}
