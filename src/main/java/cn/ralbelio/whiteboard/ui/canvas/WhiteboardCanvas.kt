/*
 * Renders a whiteboard surface in Compose and turns single-pointer gestures on it into drawing
 * operations held by CanvasViewModel. Effects keyed on page, document, viewport and tool settings
 * push that state into the view model before any drawing happens, and a final save runs when the
 * composable leaves. The pointer handler maps each touch to world coordinates, starts an operation
 * on the first movement, updates it on later moves, then detaches it and submits it unless it is a
 * laser stroke. Drawing has two modes: infinite mode shows bitmap tiles and vector operations
 * through a viewport transform, and page mode shows page and temporary-layer bitmaps plus vector
 * elements. WhiteboardViewModel's multi-touch flag is shared state: a gesture sets it when a
 * second finger lands and clears it when the gesture ends.
 */
package cn.ralbelio.whiteboard.ui.canvas

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.ui.whiteboard.WhiteboardViewModel
import cn.ralbelio.whiteboard.util.DisplayUtils
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * The viewport parameters are read only when isInfiniteCanvas is true, and aspectRatio is applied
 * only when it is false.
 */
@Composable
fun WhiteboardCanvas(
    viewModel: CanvasViewModel,
    toolsViewModel: ToolsViewModel,
    whiteboardViewModel: WhiteboardViewModel,
    modifier: Modifier = Modifier,
    pageId: String? = null,
    documentId: String? = null,
    isInfiniteCanvas: Boolean = false,
    viewportScale: Float = 1f,
    viewportOffset: Offset = Offset.Zero,
    viewportSize: Size = Size.Zero,
    canvasWorldSize: Size = Size.Zero,
    aspectRatio: Float = 1f
) {
    // Each collected flow triggers a recomposition and a redraw when it emits.
    val canvasState by viewModel.canvasState.collectAsState()
    val infiniteVisibleTiles by viewModel.infiniteVisibleTiles.collectAsState()
    val infinitePendingOperations by viewModel.infinitePendingOperations.collectAsState()
    val toolConfig by toolsViewModel.toolConfig.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var isDrawing by remember { mutableStateOf(false) }
    // Starts at the screen size and is replaced when a page loads; page mode uses it as the
    // destination size of the page bitmap.
    var pageSize by remember { mutableStateOf(DisplayUtils.getScreenSize(context)) }
    // Created once and bound to the current DrawScope at the start of every frame.
    val drawingAdapter = remember { ComposeDrawingAdapter() }
    // Used only for the native tile draws, where filtering smooths tiles that the viewport scale
    // stretches or shrinks.
    val canvasPaint = remember {
        Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }
    }

    LaunchedEffect(Unit) {
        viewModel.initPersistenceManager(context)
    }

    // 页面/文档变化时加载
    LaunchedEffect(pageId, documentId, isInfiniteCanvas) {
        // Laser strokes are cleared before the null check, so leaving a page also clears them when
        // no new page is shown.
        viewModel.clearLaserDrawing()
        if (pageId == null) return@LaunchedEffect

        // The page size is stored in the view model before the canvas context is set and the page
        // bitmap is loaded.
        pageSize = whiteboardViewModel.getCurrentPageSize(context)
        viewModel.setCurrentPageSize(pageSize)
        viewModel.setCurrentCanvasContext(context, documentId, pageId, isInfiniteCanvas)
        viewModel.loadPageBitmap(context)
    }

    LaunchedEffect(isInfiniteCanvas, viewportScale, viewportOffset, viewportSize, canvasWorldSize, pageId, documentId) {
        // Viewport updates are skipped in page mode and while either id is missing.
        if (!isInfiniteCanvas || pageId == null || documentId == null) return@LaunchedEffect
        viewModel.updateInfiniteViewport(viewportScale, viewportOffset, viewportSize, canvasWorldSize)
    }

    // 从折线工具切换到其他工具时，将折线转换为图层
    LaunchedEffect(toolConfig.primaryTool) {
        // The check depends on previousTool still holding the tool in use before this change; the
        // toolConfig effect below advances it through updatePreviousTool.
        if (
            toolConfig.previousTool == ToolType.DrawPolyline &&
            toolConfig.primaryTool != ToolType.DrawPolyline
        ) {
            viewModel.forceCreateAsLayer(toolConfig)
        }
    }

    // 工具配置变化，重置绘制状态
    LaunchedEffect(toolConfig) {
        // This runs on any change to toolConfig, not only a change of tool, so an unfinished shape
        // is ended even when only a setting changes.
        viewModel.finishShapeDrawing()
        toolsViewModel.updatePreviousTool()
    }

    LaunchedEffect(toolConfig.laserPen) {
        if (!toolConfig.laserPen) {
            viewModel.clearLaserDrawing()
        }
    }

    // 退出时保存
    DisposableEffect(Unit) {
        onDispose {
            // The composable's own scope is cancelled as it leaves, so the save runs in the view
            // model's scope and is not cancelled with it.
            viewModel.viewModelScope.launch(NonCancellable) {
                viewModel.forceSaveCurrentState(context)
            }
        }
    }

    // 绘图表面
    val pointerModifier = if (isInfiniteCanvas) {
        // Page mode locks the aspect ratio so the view keeps the page's proportions; infinite mode
        // fills whatever space the caller gives it.
        modifier
    } else {
        modifier.aspectRatio(aspectRatio)
    }

    // The handler restarts whenever one of these keys changes, so the values captured by the
    // gesture lambda stay current; isMultiTouch is read at composition time as a key.
    Canvas(
        modifier = pointerModifier
            .background(Color.Transparent)
            .pointerInput(
                toolConfig.primaryTool,
                toolConfig.laserPen,
                toolConfig.laserQuickDisappear,
                whiteboardViewModel.isMultiTouch.value,
                isInfiniteCanvas,
                viewportScale,
                viewportOffset,
                viewportSize,
                canvasWorldSize
            ) {
                awaitEachGesture {
                    val frameStart = CanvasPerfLogger.nowNs()
                    var moveEventCount = 0
                    var updateOperationMs = 0f
                    // 避免除零错误
                    val scale = viewportScale.coerceAtLeast(0.01f)

                    // Reverses the draw transform. For example, with a 1000x800 viewport, offset
                    // (100,0), scale 2 and a 2000x1600 world, the screen point (700,400) gives
                    // x=(700-100-500)/2+1000=1050 and y=(400-0-400)/2+800=800.
                    fun toWorld(point: Offset): Offset =
                        if (!isInfiniteCanvas) {
                            point
                        } else {
                            val center = Offset(
                                x = if (viewportSize.width > 0f) viewportSize.width else size.width.toFloat(),
                                y = if (viewportSize.height > 0f) viewportSize.height else size.height.toFloat()
                            ) / 2f
                            val worldCenter = Offset(
                                x = if (canvasWorldSize.width > 0f) canvasWorldSize.width else center.x * 2f,
                                y = if (canvasWorldSize.height > 0f) canvasWorldSize.height else center.y * 2f
                            ) / 2f
                            Offset(
                                x = (point.x - viewportOffset.x - center.x) / scale + worldCenter.x,
                                y = (point.y - viewportOffset.y - center.y) / scale + worldCenter.y
                            )
                        }

                    val down = awaitFirstDown()
                    val startPos = down.position

                    // 多点触控已开启时拒绝新笔画
                    if (whiteboardViewModel.isMultiTouch.value) {
                        return@awaitEachGesture
                    }

                    var started = false
                    var multiTouch = false

                    while (true) {
                        val event = awaitPointerEvent()
                        val pressedCount = event.changes.count { it.pressed }

                        // 检测多点触控
                        if (pressedCount > 1) {
                            whiteboardViewModel._isMultiTouch.value = true
                            multiTouch = true
                            break
                        }

                        // 处理单点触控移动
                        val change = event.changes.find { it.id == down.id } ?: event.changes.firstOrNull()
                        if (change != null && change.positionChanged()) {
                            val position = change.position
                            // The operation starts at the down position, not at the first move, so
                            // the stroke begins where the finger landed.
                            if (!started) {
                                started = true
                                isDrawing = true
                                val startWorld = toWorld(startPos)
                                viewModel.startDrawOperation(startWorld, toolConfig)
                            }
                            moveEventCount++
                            val updateStart = CanvasPerfLogger.nowNs()
                            viewModel.updateDrawOperation(toWorld(position))
                            updateOperationMs += CanvasPerfLogger.elapsedMs(updateStart)
                        }

                        // 指针抬起时结束本次手势
                        val stillPressed = change?.pressed ?: event.changes.any { it.pressed }
                        if (!stillPressed) break
                    }

                    // A cancelled stroke is discarded rather than committed, and a laser stroke
                    // restarts the clear countdown.
                    if (multiTouch) {
                        // 多点触控：取消当前绘图
                        if (started) {
                            viewModel.cancelCurrentDrawOperation()
                            if (toolConfig.laserPen) {
                                viewModel.resumeLaserClearCountdown(
                                    toolConfig.laserQuickDisappear
                                )
                            }
                        }
                        isDrawing = false
                        whiteboardViewModel._isMultiTouch.value = false
                        return@awaitEachGesture
                    }

                    // A tap without movement still creates an operation at the down point, so it
                    // is committed like any stroke.
                    if (!started) {
                        isDrawing = true
                        viewModel.startDrawOperation(toWorld(startPos), toolConfig)
                    }

                    val commitStart = CanvasPerfLogger.nowNs()
                    // The first flag is true only for non-laser strokes on an infinite canvas, and
                    // laser strokes are never submitted below.
                    val pendingOperation = viewModel.detachCurrentDrawOperation(
                        isInfiniteCanvas && !toolConfig.laserPen,
                        toolConfig.laserPen,
                        toolConfig.laserQuickDisappear
                    )
                    CanvasPerfLogger.elapsedMs(commitStart)
                    if (pendingOperation != null && !toolConfig.laserPen) {
                        viewModel.submitDetachedDrawOperation(
                            toolConfig,
                            pendingOperation
                        )
                    }

                    isDrawing = false
                    // Cleared on a normal finish too, so the next gesture is not rejected.
                    whiteboardViewModel._isMultiTouch.value = false
                }
            }
    ) {
        if (isInfiniteCanvas) {
            val scale = viewportScale.coerceAtLeast(0.01f)
            // Each axis falls back to the draw area size when the viewport size is not set.
            val drawingViewportWidth = (if (viewportSize.width > 0f) viewportSize else size).width
            val drawingViewportHeight = (if (viewportSize.height > 0f) viewportSize else size).height
            // Without a world size, the world centre is taken as the viewport centre.
            val worldHalfWidth = if (canvasWorldSize.width > 0f) canvasWorldSize.width / 2f else drawingViewportWidth / 2f
            val worldHalfHeight = if (canvasWorldSize.height > 0f) canvasWorldSize.height / 2f else drawingViewportHeight / 2f
            drawIntoCanvas { canvas ->
                val nativeCanvas = canvas.nativeCanvas
                // save and restore keep the native transform from leaking into the Compose drawing
                // that follows.
                nativeCanvas.save()
                // The transform maps a world point w to (w - worldHalf) * scale + viewportCentre +
                // offset, the inverse of toWorld, so tiles are placed by their world left and top.
                nativeCanvas.translate(
                    viewportOffset.x + drawingViewportWidth / 2f,
                    viewportOffset.y + drawingViewportHeight / 2f
                )
                nativeCanvas.scale(scale, scale)
                nativeCanvas.translate(-worldHalfWidth, -worldHalfHeight)
                infiniteVisibleTiles.forEach { tile ->
                    if (!tile.bitmap.isRecycled) {
                        nativeCanvas.drawBitmap(tile.bitmap, tile.left, tile.top, canvasPaint)
                    }
                }
                nativeCanvas.restore()
            }
            // The vector operations use the same world-to-screen transform as the tiles, so
            // strokes line up with them.
            withTransform({
                translate(
                    left = viewportOffset.x + drawingViewportWidth / 2f,
                    top = viewportOffset.y + drawingViewportHeight / 2f
                )
                scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
                translate(left = -worldHalfWidth, top = -worldHalfHeight)
            }) {
                drawingAdapter.bind(this)
                // Draw order puts submitted but pending strokes first, then laser strokes, with
                // the stroke in progress on top.
                infinitePendingOperations.forEach { pending ->
                    drawingAdapter.drawOperation(pending.operation)
                }
                canvasState.laserDrawingElements.forEach { op ->
                    drawingAdapter.drawOperation(op)
                }
                canvasState.currentDrawingElement?.let { drawingAdapter.drawOperation(it) }
            }
            // Infinite mode ends here and does not draw any of the page-mode layers.
            return@Canvas
        }

        // 绑定 DrawContext 用于本帧
        drawingAdapter.bind(this)

        // 绘制页面位图
        canvasState.pageBitmap?.let { bitmap ->
            if (!bitmap.isRecycled) {
                // The bitmap is twice the page size; it is drawn onto the page, as the export does.
                drawImage(bitmap.asImageBitmap(), dstSize = IntSize(pageSize.width.toInt(), pageSize.height.toInt()))
            }
        }

        // 绘制临时层位图
        canvasState.tempLayerBitmap?.let { bitmap ->
            if (!bitmap.isRecycled) {
                // The temporary layer is drawn at its own pixel size from the origin, with no
                // scaling to the page size.
                drawImage(bitmap.asImageBitmap())
            }
        }

        // 绘制当前元素
        canvasState.currentElements.forEach { operation ->
            drawingAdapter.drawOperation(operation)
        }

        // Laser strokes go above the committed elements, and the stroke in progress is drawn last
        // so it stays on top.
        canvasState.laserDrawingElements.forEach { operation ->
            drawingAdapter.drawOperation(operation)
        }

        // 绘制当前绘图元素
        canvasState.currentDrawingElement?.let { operation ->
            drawingAdapter.drawOperation(operation)
        }
    }
}
