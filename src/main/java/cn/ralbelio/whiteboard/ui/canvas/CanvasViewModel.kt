/*
 * Turns touch gestures on one whiteboard page into drawing operations and commits them to a finite
 * page bitmap or to the tiles of an infinite canvas. A gesture runs through start, update and
 * detach. The detached operation is then submitted as a lazily started job, registered in
 * detachedCommitJobs and finished under commitMutex. The same mutex also serialises undo, redo,
 * clear, save and the placing of text and images. Anything that reads or replaces the page first
 * calls awaitDetachedCommits, so queued commits land before it. Finite history is bitmap snapshots
 * in undoManager, infinite history is two local stacks of tile mutations, and laser strokes skip
 * commits and fade on a timer.
 */
@file:JvmName("CanvasViewModelKt")

package cn.ralbelio.whiteboard.ui.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.data.persistence.PersistenceManager
import cn.ralbelio.whiteboard.ui.tools.LaserQuickDisappearChange
import cn.ralbelio.whiteboard.ui.tools.ToggleLaserPenTool
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Length of the vector from the origin, so Offset(3f, 4f) gives 5.
 */
fun Offset.getDistance(): Float = kotlin.math.sqrt(x * x + y * y)

/**
 * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
 */
fun Offset.getDistance(other: Offset): Float {
    val dx = x - other.x
    val dy = y - other.y
    return kotlin.math.sqrt(dx * dx + dy * dy)
}

/**
 * Milliseconds. In quick mode each step removes one stroke, so three laser strokes are gone about
 * 2400 ms after the countdown starts.
 */
private const val LASER_LINGER_DURATION_MS = 800L

/**
 * 画布视图模型：当前绘制操作、页面位图（有限画布）或图块（无限画布）、撤销/重做与激光笔。
 *
 * 有限画布的页面位图从不原地修改：每次提交都在副本上绘制，再把副本放入状态和撤销历史。
 */
class CanvasViewModel : ViewModel() {

    /**
     * An operation taken off the live drawing state, waiting to be committed.
     */
    class DetachedDrawOperation(
        val operation: DrawOperation,
        /** The dragged area, kept for the commit, which may run after the next gesture began. */
        internal val gestureBounds: RectF = RectF()
    )

    /**
     * Receives both content cuts and new layers. The bitmap is null only when cutContent could not
     * allocate its bitmap, because createLayer returns before calling it in that case.
     */
    interface ContentCutCallback {
        suspend fun onContentCut(bitmap: Bitmap?, position: Offset, bounds: RectF?, needResetTool: Boolean)
    }

    /**
     * Called after each committed infinite-canvas operation with its padded bounds and their
     * centre, and after an infinite clear.
     */
    interface InfiniteCanvasAnchorCallback {
        suspend fun onOperationCommitted(operationBounds: RectF, focusPoint: Offset)
        suspend fun onCanvasCleared()
    }

    /**
     * Invoked after an eraser stroke is finished, and only when the tool config has
     * eraseAutoReturn set.
     */
    interface EraserCompleteCallback {
        fun onEraserComplete()
    }

    /** The user's own drawing, for collaboration: canDraw false makes gestures draw nothing. */
    interface LocalDrawingCallback {
        /**
         * When this returns false, startDrawOperation returns before setting drawingToolConfig.
         * The later update and detach calls then find no config and do nothing.
         */
        fun canDraw(): Boolean
        fun onStrokeCommitted(stroke: DrawOperation.StrokePath)
        fun onCanvasCleared()
    }

    /**
     * Internal rather than private because SubmitDetachedDrawOperationCompletion writes to it from
     * outside the class.
     */
    internal val _canvasState = MutableStateFlow(CanvasState())
    val canvasState: StateFlow<CanvasState> = _canvasState.asStateFlow()

    /**
     * Replaced as a whole list on each viewport refresh. cutContent also reads it to copy pixels
     * from the infinite canvas.
     */
    internal val _infiniteVisibleTiles = MutableStateFlow<List<InfiniteTileRenderItem>>(emptyList())
    val infiniteVisibleTiles: StateFlow<List<InfiniteTileRenderItem>> = _infiniteVisibleTiles.asStateFlow()

    /**
     * Operations shown as pending while their commit job runs. Entries are matched by identity and
     * removed by the job's completion handler.
     */
    internal val _infinitePendingOperations = MutableStateFlow<List<DetachedDrawOperation>>(emptyList())
    val infinitePendingOperations: StateFlow<List<DetachedDrawOperation>> = _infinitePendingOperations.asStateFlow()

    /**
     * True only while forceSaveCurrentState runs. It is reset in a finally block, so an early
     * return or an exception still clears it.
     */
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    private val _advanceTipVisible = MutableStateFlow(false)
    val advanceTipVisible: StateFlow<Boolean> = _advanceTipVisible.asStateFlow()

    /**
     * Created by initPersistenceManager, then closed and set to null in onCleared. While it is
     * null, finite undo, redo and snapshots quietly do nothing.
     */
    internal var undoManager: UndoManager? = null
    /**
     * Reading it before initPersistenceManager has run throws
     * UninitializedPropertyAccessException, so every entry point that needs it calls
     * initPersistenceManager first.
     */
    internal lateinit var persistenceManager: PersistenceManager

    internal var currentPageId: String? = null
    internal var currentDocumentId: String? = null
    /**
     * Page size in canvas coordinates. The finite backing bitmap is requested at twice this size.
     */
    internal var currentPageSize: Size = Size.Zero
    /**
     * Chooses tiles or the page bitmap in commit, undo, redo, clear, save and in the
     * screen-to-canvas mapping.
     */
    private var isInfiniteCanvas = false

    /**
     * Bumped whenever the canvas context changes, so detached operations of the previous page are
     * dropped.
     */
    internal var finiteCanvasGeneration = 0L
    /**
     * Completion handlers change this set from whatever thread the job ends on, so every access is
     * synchronized on detachedCommitJobsLock.
     */
    internal val detachedCommitJobs: MutableCollection<Job> = LinkedHashSet()
    internal val detachedCommitJobsLock = Any()
    /**
     * Serialises commits, so each copy of the page bitmap starts from the bitmap the previous
     * commit published and no stroke is lost.
     */
    private val commitMutex = Mutex()

    /**
     * Created on the first infinite canvas context and reused for later pages through
     * setCanvasContext.
     */
    private var infiniteTileManager: InfiniteTileManager? = null
    /**
     * Capped at MAX_INFINITE_HISTORY. When the cap is passed, the oldest mutation is dropped and
     * its resources are released.
     */
    private val infiniteUndoStack = ArrayList<InfiniteTileMutation>()
    private val infiniteRedoStack = ArrayList<InfiniteTileMutation>()
    /**
     * Together with the three fields below, this is the viewport transform used by screenToCanvas
     * and visibleWorldRect.
     */
    private var viewportScale = 1f
    private var viewportOffset = Offset.Zero
    private var viewportSize = Size.Zero
    private var canvasWorldSize = Size.Zero
    /**
     * Only the most recent viewport refresh is kept. A new viewport update cancels the refresh
     * still running.
     */
    private var viewportRefreshJob: Job? = null

    private var contentCutCallback: ContentCutCallback? = null
    private var infiniteCanvasAnchorCallback: InfiniteCanvasAnchorCallback? = null
    private var eraserCompleteCallback: EraserCompleteCallback? = null
    private var localDrawingCallback: LocalDrawingCallback? = null

    // 当前绘制手势
    private var drawingToolConfig: ToolConfig? = null
    /**
     * The colour captured at gesture start, with the tool's transparency folded into alpha, so
     * changing colour mid-gesture has no effect on the stroke.
     */
    private var drawingColor: Color = Color.Black
    private var drawStartPoint = Offset.Zero
    private var lastDrawPoint = Offset.Zero
    /**
     * Null outside a gesture. When present, updateDrawOperation extends it with smoothed segments.
     */
    private var drawPath: Path? = null
    /**
     * Incremented on each smoothing segment and copied into the path-based operations. Each update
     * therefore yields an operation with a new revision even though the same Path object is
     * mutated.
     */
    private var drawPathRevision = 0L
    /**
     * Raw gesture points, including the start. curvedArrowPoints uses them to pick its control
     * point, and detach uses their count to decide whether to finish the path.
     */
    private val drawPoints = ArrayList<Offset>()
    /**
     * Union of every gesture point. A new RectF is created at each start, and detach copies it
     * because a later gesture replaces it.
     */
    private var gestureBounds = RectF()

    // 折线/三角形：上一段线段，新线段从它的终点开始
    private var previousPolyline: DrawOperation.DrawPolyline? = null
    /**
     * Counts detached segments so the Triangle tool can close after its second one.
     */
    private var polylineSegmentCount = 0

    /**
     * The running fade countdown for laser strokes. It is cancelled when a new laser stroke starts
     * or the laser layer is cleared.
     */
    private var laserClearJob: Job? = null

    fun setContentCutCallback(callback: ContentCutCallback?) {
        contentCutCallback = callback
    }

    fun setInfiniteCanvasAnchorCallback(callback: InfiniteCanvasAnchorCallback?) {
        infiniteCanvasAnchorCallback = callback
    }

    fun setEraserCompleteCallback(callback: EraserCompleteCallback?) {
        eraserCompleteCallback = callback
    }

    fun setLocalDrawingCallback(callback: LocalDrawingCallback?) {
        localDrawingCallback = callback
    }

    /**
     * Safe to call repeatedly, because each field is created only once. It uses the application
     * context, which outlives any Activity passed in.
     */
    fun initPersistenceManager(context: Context) {
        if (!::persistenceManager.isInitialized) {
            persistenceManager = PersistenceManager(context.applicationContext)
        }
        if (undoManager == null) {
            undoManager = UndoManager(context.applicationContext, viewModelScope)
        }
    }

    fun getPersistenceManager(): PersistenceManager = persistenceManager

    fun setCurrentPageSize(size: Size) {
        currentPageSize = size
    }

    /**
     * Same key that loadPageBitmap builds inline as currentPageKey, so saves and loads use the
     * same file.
     */
    fun finiteCanvasFileName(pageId: String): String = "canvas_draw_$pageId"

    fun showAdvanceTip() {
        _advanceTipVisible.value = true
    }

    /**
     * Only later gestures see the new colour, because startDrawOperation copies it into
     * drawingColor.
     */
    fun setColor(color: Color) {
        _canvasState.update { it.copy(currentColor = color) }
    }

    /**
     * Unlike colour, the width is read live by buildOperation on every update and again by
     * operationBounds at commit time.
     */
    fun setStrokeWidth(width: Float) {
        _canvasState.update { it.copy(currentStrokeWidth = width) }
    }

    /**
     * 设置当前画布上下文（文档、页面、是否无限画布）。
     */
    suspend fun setCurrentCanvasContext(
        context: Context,
        documentId: String?,
        pageId: String?,
        isInfinite: Boolean
    ) {
        // Runs first so that undoManager exists before the clearHistory call below.
        initPersistenceManager(context)
        // Any change of document, page or canvas mode counts as a new context. Calling again with
        // the same values skips the reset.
        val changed = documentId != currentDocumentId || pageId != currentPageId || isInfinite != isInfiniteCanvas
        if (changed) {
            // Operations still waiting for the previous page must not land on the new one.
            awaitDetachedCommits()
            // Bumped only after the join, so commits already queued for the old page have run. A
            // job still carrying the old generation becomes a no-op.
            finiteCanvasGeneration++
            previousPolyline = null
            polylineSegmentCount = 0
            // Infinite mutations of the old page are released before the new context is applied.
            releaseInfiniteHistory()
            _infinitePendingOperations.value = emptyList()
            _infiniteVisibleTiles.value = emptyList()
            _canvasState.update { it.copy(currentElements = emptyList(), currentDrawingElement = null) }
        }
        // The ids and mode are stored even when unchanged, and the infinite setup below also runs
        // again on a repeat call.
        currentDocumentId = documentId
        currentPageId = pageId
        isInfiniteCanvas = isInfinite
        // The infinite setup needs non-blank ids. Otherwise nothing here loads a bitmap; that is
        // left to loadPageBitmap.
        if (isInfinite && !documentId.isNullOrBlank() && !pageId.isNullOrBlank()) {
            val manager = infiniteTileManager
                ?: InfiniteTileManager(context.applicationContext, persistenceManager).also { infiniteTileManager = it }
            manager.setCanvasContext(documentId, pageId)
            undoManager?.clearHistory()
            // The finite bitmaps are dropped because the infinite canvas draws from tiles.
            _canvasState.update { it.copy(pageBitmap = null, tempLayerBitmap = null) }
            updateUndoRedoState()
            // Returns without loading anything if the viewport size is not known yet.
            refreshInfiniteViewport()
        }
    }

    /**
     * 无限画布视口变化：记录变换并加载可见图块。
     */
    fun updateInfiniteViewport(scale: Float, offset: Offset, viewportSize: Size, canvasWorldSize: Size) {
        // Stores the transform, then refreshes tiles in a new job. Rapid pans therefore load tiles
        // only for the last viewport.
        viewportScale = scale
        viewportOffset = offset
        this.viewportSize = viewportSize
        this.canvasWorldSize = canvasWorldSize
        viewportRefreshJob?.cancel()
        viewportRefreshJob = viewModelScope.launch { refreshInfiniteViewport() }
    }

    /**
     * For example, at scale 2 and offset zero, a 1000x800 viewport over a 4000x4000 world gives a
     * centre of (500,400) and a content centre of (2000,2000). The visible rect is then 1750,1800
     * to 2250,2200.
     */
    private fun visibleWorldRect(): RectF? {
        if (viewportSize.width <= 0f || viewportSize.height <= 0f) return null
        val topLeft = screenToCanvas(Offset.Zero, viewportScale, viewportOffset)
        val bottomRight = screenToCanvas(Offset(viewportSize.width, viewportSize.height), viewportScale, viewportOffset)
        return RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y)
    }

    /**
     * No-op on a finite canvas, without a tile manager, or before the viewport has a size.
     */
    private suspend fun refreshInfiniteViewport() {
        if (!isInfiniteCanvas) return
        val manager = infiniteTileManager ?: return
        val rect = visibleWorldRect() ?: return
        refreshInfiniteViewportTiles(manager, rect)
    }

    /**
     * Screen point to canvas point; the inverse of the transform the screen applies (page or world
     * centre at the viewport centre plus offset, scaled about it).
     */
    private fun screenToCanvas(point: Offset, scale: Float, offset: Offset): Offset {
        // A NaN, infinite or non-positive scale becomes 1, and a tiny scale such as 0.005 is
        // raised to 0.01, so the division below stays finite.
        val safeScale = if (scale.isNaN() || scale.isInfinite() || scale <= 0f) 1f else scale.coerceAtLeast(0.01f)
        val fallback = if (isInfiniteCanvas) viewportSize else currentPageSize
        // Uses the viewport size once it is known. Before that, the content size stands in for it.
        val viewport = if (viewportSize.width > 0f && viewportSize.height > 0f) viewportSize else fallback
        val center = Offset(viewport.width / 2f, viewport.height / 2f)
        val contentSize = if (isInfiniteCanvas) canvasWorldSize else currentPageSize
        // When the content size is empty, the content centre equals the viewport centre. For
        // example, an 800x600 page in a 1000x800 viewport at scale 1 and offset zero maps screen
        // (500,400) to page (400,300).
        val contentCenter = if (contentSize.width > 0f && contentSize.height > 0f) {
            Offset(contentSize.width / 2f, contentSize.height / 2f)
        } else {
            center
        }
        return Offset(
            x = (point.x - offset.x - center.x) / safeScale + contentCenter.x,
            y = (point.y - offset.y - center.y) / safeScale + contentCenter.y
        )
    }

    // ==================== 绘制 ====================

    fun startDrawOperation(start: Offset, toolConfig: ToolConfig) {
        if (localDrawingCallback?.canDraw() == false) return
        drawingToolConfig = toolConfig
        val state = _canvasState.value
        // For example, colour alpha 0.8 with transparency 0.5 gives 0.4. Transparency is clamped
        // to 0..1 first, so out-of-range values cannot push alpha past 1 or below 0.
        drawingColor = state.currentColor.copy(alpha = state.currentColor.alpha * toolConfig.transparency.coerceIn(0f, 1f))
        drawStartPoint = start
        lastDrawPoint = start
        drawPoints.clear()
        drawPoints += start
        // A new RectF each time, so a bounds object copied by an earlier detach is never mutated.
        gestureBounds = RectF(start.x, start.y, start.x, start.y)
        drawPathRevision = 0L
        drawPath = Path().apply { moveTo(start.x, start.y) }
        // Cancelling the countdown keeps earlier laser strokes on screen until this stroke is
        // detached and restarts it.
        if (toolConfig.laserPen) {
            // The fade waits while a new laser stroke is drawn.
            laserClearJob?.cancel()
        }
        // Any non-polyline tool or the laser pen breaks the segment chain, so the next polyline
        // starts at its own drag start.
        if (!isPolylineTool(toolConfig.primaryTool) || toolConfig.laserPen) {
            previousPolyline = null
            polylineSegmentCount = 0
        }
        // Builds the preview for the single start point, so the element appears as soon as the
        // finger lands.
        val operation = buildOperation(toolConfig, start)
        _canvasState.update { it.copy(currentDrawingElement = operation) }
    }

    fun updateDrawOperation(point: Offset) {
        // Without a config, from a cancelled or refused gesture, moves are ignored.
        val toolConfig = drawingToolConfig ?: return
        val path = drawPath
        if (path != null) {
            // Quadratic smoothing through the midpoints of successive points.
            val mid = Offset((lastDrawPoint.x + point.x) / 2f, (lastDrawPoint.y + point.y) / 2f)
            path.quadraticTo(lastDrawPoint.x, lastDrawPoint.y, mid.x, mid.y)
            drawPathRevision++
        }
        lastDrawPoint = point
        drawPoints += point
        // Bounds grow point by point, even for shape tools, and are used later as the commit area.
        gestureBounds.union(point.x, point.y)
        // Rebuilt from scratch on every move, because shapes depend only on the fixed start and
        // the current point.
        val operation = buildOperation(toolConfig, point)
        _canvasState.update { it.copy(currentDrawingElement = operation) }
    }

    /**
     * Drops the gesture but keeps the polyline chain and any running laser countdown.
     */
    fun cancelCurrentDrawOperation() {
        drawingToolConfig = null
        drawPath = null
        drawPoints.clear()
        _canvasState.update { it.copy(currentDrawingElement = null) }
    }

    private fun isPolylineTool(tool: ToolType) = tool == ToolType.DrawPolyline || tool == ToolType.Triangle

    /**
     * LaserPen is listed here, but buildOperation handles laser strokes earlier through the
     * laserPen flag.
     */
    private fun isPenTool(tool: ToolType) = when (tool) {
        ToolType.Pen, ToolType.Highlighter, ToolType.FountainPen, ToolType.BallpointPen,
        ToolType.MonolinePen, ToolType.Brush, ToolType.Marker, ToolType.WatercolorPen,
        ToolType.Pencil, ToolType.Crayon, ToolType.ColorfulPen, ToolType.LaserPen -> true
        else -> false
    }

    /**
     * Maps the current tool and the drag from drawStartPoint to end to its operation.
     */
    private fun buildOperation(toolConfig: ToolConfig, end: Offset): DrawOperation? {
        val start = drawStartPoint
        val color = drawingColor
        // Read live, so every rebuild uses the current stroke width.
        val width = _canvasState.value.currentStrokeWidth
        val dashed = toolConfig.dashEnabled
        val filled = toolConfig.fillEnabled
        // For example, start (100,50) and end (40,90) give left 40, top 50, w 60, h 40, centerX 70
        // and bottom 90.
        val left = min(start.x, end.x)
        val top = min(start.y, end.y)
        val w = abs(end.x - start.x)
        val h = abs(end.y - start.y)
        val centerX = (start.x + end.x) / 2f
        val bottom = max(start.y, end.y)
        val path = drawPath
        // A laser stroke is always an undashed StrokePath, whatever the primary tool or dash
        // setting.
        if (toolConfig.laserPen) {
            return path?.let { DrawOperation.StrokePath(it, color, width, false, start, drawPathRevision) }
        }
        val tool = toolConfig.primaryTool
        if (isPenTool(tool)) {
            return path?.let { DrawOperation.StrokePath(it, color, width, dashed, start, drawPathRevision) }
        }
        return when (tool) {
            // An eraser has no colour, only its width and the path.
            ToolType.Eraser -> path?.let { DrawOperation.EraserStroke(it, width, drawPathRevision) }
            ToolType.ContentCut -> path?.let { DrawOperation.ContentCutPath(path = it) }
            ToolType.SmoothLineWithArrow -> path?.let { DrawOperation.SmoothLineWithArrow(it, color, width, dashed, drawPathRevision) }
            ToolType.CurvedArrow -> DrawOperation.CurvedArrow(curvedArrowPoints(start, end), color, width, dashed)
            ToolType.Line -> DrawOperation.Line(start, end, color, width, dashed)
            ToolType.Arrow -> DrawOperation.Arrow(start, end, color, width, dashed)
            ToolType.DoubleArrow -> DrawOperation.DoubleArrow(start, end, color, width, dashed)
            ToolType.CartesianCoordinateSystem -> DrawOperation.CartesianCoordinateSystem(
                Offset(left, top), Offset(left + w, top + h), color, width, dashed
            )
            // The circle is centred at the drag start, with the drag length as its radius.
            ToolType.Circle -> DrawOperation.Circle(start, start.getDistance(end), color, width, filled, dashed)
            ToolType.Ellipse -> DrawOperation.Ellipse(Offset(left, top), Size(w, h), color, width, filled, dashed)
            ToolType.Rectangle -> DrawOperation.Rectangle(Offset(left, top), Size(w, h), color, width, filled, dashed)
            // The side is the longer drag axis, flipped toward the drag direction. For example,
            // start (100,100) and end (40,130) give side 60 and top-left (40,100).
            ToolType.Square -> {
                val side = max(w, h)
                val x = if (end.x < start.x) start.x - side else start.x
                val y = if (end.y < start.y) start.y - side else start.y
                DrawOperation.Square(Offset(x, y), side, color, width, filled, dashed)
            }
            ToolType.RegularPolygon -> DrawOperation.RegularPolygon(
                start, end, toolConfig.numberOfSide, color, width, filled, dashed
            )
            // The amplitude is an eighth of the drag length, so an 80-pixel drag gives amplitude
            // 10.
            ToolType.SineCosineWave -> DrawOperation.SineCosineWave(
                start = start,
                end = end,
                amplitude = start.getDistance(end) / 8f,
                frequency = 2f,
                color = color,
                strokeWidth = width,
                isDashed = dashed
            )
            ToolType.DrawPolyline, ToolType.Triangle -> {
                // A new segment continues from the end of the previous one.
                val previous = previousPolyline
                // The segment starts at the previous segment's end when there is one, otherwise at
                // the drag start.
                val segmentStart = previous?.end ?: start
                DrawOperation.DrawPolyline(
                    start = segmentStart,
                    end = end,
                    color = color,
                    strokeWidth = width,
                    isDashed = dashed,
                    previousLine = previous?.let { DrawOperation.LinePoint(it.start, it.end) },
                    toolType = tool
                )
            }
            // For example, w 100 and h 50 give width 70 and skew 0.6. A zero height sets the skew
            // to 0 instead of dividing by zero.
            ToolType.Parallelogram -> DrawOperation.Parallelogram(
                topLeft = Offset(left, top),
                width = w * 0.7f,
                height = h,
                skew = if (h > 0f) w * 0.3f / h else 0f,
                color = color,
                strokeWidth = width,
                filled = filled,
                isDashed = dashed
            )
            // Anchored at the bottom-left, with the bottom edge w wide and the top edge half of
            // that.
            ToolType.Trapezoid -> DrawOperation.Trapezoid(
                Offset(left, bottom), w, w / 2f, h, color, width, filled, dashed
            )
            ToolType.Parabola -> DrawOperation.Parabola(start, end, color, width, dashed)
            // The depth offset is half the width.
            ToolType.Cuboid -> DrawOperation.Cuboid(Offset(left, top), w, h, w / 2f, color, width, filled, dashed)
            // The solids below are anchored at the bottom centre of the dragged box, with a radius
            // or half-width of w/2.
            ToolType.Cylinder -> DrawOperation.Cylinder(Offset(centerX, bottom), w / 2f, h, color, width, filled, dashed)
            ToolType.Sphere -> DrawOperation.Sphere(start, start.getDistance(end), color, width, filled, dashed)
            ToolType.Cone -> DrawOperation.Cone(Offset(centerX, bottom), w / 2f, h, color, width, filled, dashed)
            ToolType.TriangularPyramid -> DrawOperation.TriangularPyramid(
                Offset(centerX, bottom), w / 2f, h, color, width, filled, dashed
            )
            ToolType.QuadrangularPyramid -> DrawOperation.QuadrangularPyramid(
                Offset(centerX, bottom), w, w / 2f, h, color, width, filled, dashed
            )
            // The base is w by w/2 and the top is 0.3w by 0.15w, both standing h tall.
            ToolType.FrustumOfPyramid -> DrawOperation.FrustumOfPyramid(
                Offset(centerX, bottom), w, w * 0.3f, w / 2f, w * 0.15f, h, color, width, filled, dashed
            )
            ToolType.FrustumOfCone -> DrawOperation.FrustumOfCone(
                Offset(centerX, bottom), w / 2f, w / 4f, h, color, width, filled, dashed
            )
            else -> path?.let { DrawOperation.StrokePath(it, color, width, dashed, start, drawPathRevision) }
        }
    }

    /**
     * Start, control and end: the control is the dragged point farthest from the start-end chord,
     * so the preview and the committed curve bend the same way.
     */
    private fun curvedArrowPoints(start: Offset, end: Offset): List<Offset> {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val length = sqrt(dx * dx + dy * dy)
        // Picks the largest perpendicular distance to the chord, found by a cross product. For
        // example, chord (0,0)-(10,0) and point (5,3) give 3. With a zero-length chord it picks
        // the point farthest from the start.
        val control = drawPoints.maxByOrNull { point ->
            if (length > 0f) abs((point.x - start.x) * dy - (point.y - start.y) * dx) / length else point.getDistance(start)
        } ?: return listOf(start, end)
        return listOf(start, control, end)
    }

    /**
     * Takes the live operation off the drawing state. Laser strokes go to the laser layer and
     * start their fade; with showPending the operation stays visible as pending until committed.
     */
    fun detachCurrentDrawOperation(
        showPending: Boolean,
        isLaser: Boolean,
        laserQuickDisappear: Boolean
    ): DetachedDrawOperation? {
        val toolConfig = drawingToolConfig
        val operation = _canvasState.value.currentDrawingElement
        val path = drawPath
        drawingToolConfig = null
        drawPath = null
        // Reached after a cancel, or when canDraw refused the gesture. Only the live element is
        // cleared.
        if (operation == null || toolConfig == null) {
            _canvasState.update { it.copy(currentDrawingElement = null) }
            return null
        }
        // The smoothed path stops at the last midpoint; finish it at the last point.
        if (drawPoints.size > 1) path?.lineTo(lastDrawPoint.x, lastDrawPoint.y)
        // Bounds are copied, because the next gesture replaces gestureBounds while this commit may
        // still wait on the mutex.
        val detached = DetachedDrawOperation(operation, RectF(gestureBounds))
        // For Triangle, the first segment is kept as previousPolyline and the second resets both
        // fields, so the third drag starts a new figure. Plain DrawPolyline chains are never reset
        // here.
        if (operation is DrawOperation.DrawPolyline) {
            // The Triangle tool closes after its second segment, so the next drag starts afresh.
            polylineSegmentCount++
            previousPolyline = if (operation.toolType == ToolType.Triangle && polylineSegmentCount >= 2) {
                polylineSegmentCount = 0
                null
            } else {
                operation
            }
        }
        when {
            // A laser stroke is moved to the laser layer and is not added to the pending list.
            isLaser -> {
                _canvasState.update {
                    it.copy(
                        currentDrawingElement = null,
                        laserDrawingElements = it.laserDrawingElements + operation
                    )
                }
                resumeLaserClearCountdown(laserQuickDisappear)
            }
            // A pending preview stays in both currentElements and the pending list until the
            // completion handler removes it by identity.
            showPending -> {
                _infinitePendingOperations.update { it + detached }
                _canvasState.update {
                    it.copy(currentDrawingElement = null, currentElements = it.currentElements + operation)
                }
            }
            // On the page the live element stays on screen until its commit replaces the bitmap.
            else -> Unit
        }
        return detached
    }

    /**
     * The generation is captured now, so a context switch before the job runs turns it into a
     * no-op.
     */
    fun submitDetachedDrawOperation(toolConfig: ToolConfig, detachedOperation: DetachedDrawOperation) {
        val generation = finiteCanvasGeneration
        // Pending means this exact instance is in the pending list. That is true only when detach
        // ran with showPending.
        val showPending = _infinitePendingOperations.value.any { it === detachedOperation }
        // Started lazily so the job is registered and its completion handler attached first. An
        // eager job could finish before being added and then stay in the set forever.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            submitDetachedDrawOperationJob(generation, toolConfig, detachedOperation)
        }
        synchronized(detachedCommitJobsLock) {
            detachedCommitJobs.add(job)
        }
        // The handler runs however the job ends, including cancellation before it ever started.
        job.invokeOnCompletion(SubmitDetachedDrawOperationCompletion(showPending, this, detachedOperation, job))
        job.start()
    }

    /**
     * A stale generation makes this a silent no-op; nothing is finished or reported.
     */
    internal suspend fun submitDetachedDrawOperationJob(
        generation: Long,
        toolConfig: ToolConfig,
        detachedOperation: DetachedDrawOperation
    ) {
        // Skip operations submitted for an earlier finite canvas
        if (generation != finiteCanvasGeneration) {
            return
        }

        finishDrawOperation(toolConfig, detachedOperation)
        val operation = detachedOperation.operation
        // Reports only strokes committed into the canvas itself. Strokes turned into layers are
        // not reported.
        if (operation is DrawOperation.StrokePath && !toolConfig.resultNeedCreateNewLay()) {
            localDrawingCallback?.onStrokeCommitted(operation)
        }
    }

    private suspend fun awaitDetachedCommits() {
        // Snapshots under the lock and joins outside it. Completion handlers need the same lock to
        // remove themselves, and join cannot suspend inside synchronized. Jobs added after the
        // snapshot are not awaited.
        val jobs = synchronized(detachedCommitJobsLock) { detachedCommitJobs.toList() }
        jobs.forEach { it.join() }
    }

    /**
     * 提交绘制操作：内容剪切、作为图层，或绘入页面位图/图块。
     */
    suspend fun finishDrawOperation(toolConfig: ToolConfig, detachedOperation: DetachedDrawOperation) {
        val operation = detachedOperation.operation
        commitMutex.withLock {
            try {
                when {
                    operation is DrawOperation.ContentCutPath -> cutContent(toolConfig, operation)
                    // Eraser strokes always go onto the canvas, even when the tool makes layers.
                    toolConfig.resultNeedCreateNewLay() && operation !is DrawOperation.EraserStroke -> {
                        if (operation is DrawOperation.DrawPolyline) {
                            // Polyline segments gather until the tool changes, then become one layer.
                            _canvasState.update { it.copy(currentElements = it.currentElements + operation) }
                        } else {
                            // Uses the gesture bounds, so shapes get a layer sized to the dragged
                            // area plus margin.
                            createLayer(listOf(operation), needResetTool = false, detachedOperation.gestureBounds)
                        }
                    }
                    else -> commitOperation(operation, detachedOperation.gestureBounds)
                }
            } finally {
                // Clears the live element only if it is still this operation, so a newer gesture's
                // preview survives.
                _canvasState.update {
                    if (it.currentDrawingElement === operation) it.copy(currentDrawingElement = null) else it
                }
            }
        }
        // Runs after the mutex is released, so the callback can start a new commit without waiting
        // on this one.
        if (operation is DrawOperation.EraserStroke && toolConfig.eraseAutoReturn) {
            eraserCompleteCallback?.onEraserComplete()
        }
    }

    private suspend fun commitOperation(operation: DrawOperation, gestureBounds: RectF? = null) {
        val bounds = operationBounds(operation, gestureBounds)
        if (isInfiniteCanvas) {
            // On an infinite canvas without a tile manager, the operation is dropped.
            val manager = infiniteTileManager ?: return
            val mutation = manager.applyOperation(operation, bounds)
            pushInfiniteMutation(mutation)
            refreshInfiniteViewport()
            // The focus point is the centre of the padded bounds.
            infiniteCanvasAnchorCallback?.onOperationCommitted(bounds, Offset(bounds.centerX(), bounds.centerY()))
        } else {
            commitToPageBitmap { canvas -> operation.drawOnAndroidCanvas(canvas) }
        }
    }

    /**
     * Draws on a copy of the page bitmap, publishes the copy and records it as an undo step. The
     * drawing is in page coordinates, scaled onto the bitmap (twice the page size, see
     * loadPageBitmap).
     */
    private suspend fun commitToPageBitmap(draw: (Canvas) -> Unit): Boolean {
        // Falls back to a new blank bitmap when there is none or it was recycled. Returns false
        // when neither exists.
        val current = _canvasState.value.pageBitmap?.takeIf { !it.isRecycled } ?: createBlankFiniteBitmap() ?: return false
        // The copy and the drawing run on Dispatchers.Default. Page coordinates are scaled to the
        // bitmap, so an 800x600 page on a 1600x1200 bitmap draws at scale 2. With an empty page
        // size, no scaling is applied.
        val next = withContext(Dispatchers.Default) {
            tryCopyBitmap(current, "finite_commit")?.also { next ->
                draw(Canvas(next).apply { if (!currentPageSize.isEmpty()) scale(next.width / currentPageSize.width, next.height / currentPageSize.height) })
            }
        } ?: return false
        // The previous bitmap is left untouched, so the undo history can keep referring to it.
        _canvasState.update { it.copy(pageBitmap = next, isDirty = true) }
        // A failed snapshot only costs the undo step. The drawing has already been published.
        try {
            undoManager?.addBitmap(next)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("CanvasViewModel", "撤销快照保存失败", e)
        }
        updateUndoRedoState()
        return true
    }

    private fun pushInfiniteMutation(mutation: InfiniteTileMutation) {
        val manager = infiniteTileManager
        // A new mutation makes redo impossible, so redo entries release their resources first.
        infiniteRedoStack.forEach { manager?.releaseMutationResources(it) }
        infiniteRedoStack.clear()
        infiniteUndoStack += mutation
        // History is capped, so the 31st push drops the oldest entry.
        if (infiniteUndoStack.size > MAX_INFINITE_HISTORY) {
            manager?.releaseMutationResources(infiniteUndoStack.removeAt(0))
        }
        updateUndoRedoState()
    }

    private fun releaseInfiniteHistory() {
        // Releases every mutation on both stacks through the tile manager, then empties the
        // stacks.
        val manager = infiniteTileManager
        (infiniteUndoStack + infiniteRedoStack).forEach { manager?.releaseMutationResources(it) }
        infiniteUndoStack.clear()
        infiniteRedoStack.clear()
    }

    private fun operationBounds(operation: DrawOperation, gestureBounds: RectF?): RectF {
        // An eraser uses its own width. Every other operation uses the stroke width current at
        // commit time.
        val width = when (operation) {
            is DrawOperation.EraserStroke -> operation.strokeWidth
            else -> _canvasState.value.currentStrokeWidth
        }
        // For example, a width of 4 gives a margin of 34.
        val margin = width * 8f + 2f
        return when (operation) {
            is DrawOperation.TextElement -> operation.rotatedBounds()
            is DrawOperation.ImageElement -> {
                // Uses the placed size when set, otherwise the bitmap's own size.
                val w = operation.size?.width ?: operation.bitmap.width.toFloat()
                val h = operation.size?.height ?: operation.bitmap.height.toFloat()
                RectF(operation.position.x, operation.position.y, operation.position.x + w, operation.position.y + h).also {
                    // mapRect after rotating about the centre gives the axis-aligned box around
                    // the rotated image.
                    Matrix().apply { setRotate(operation.rotation, it.centerX(), it.centerY()) }.mapRect(it)
                }
            }
            is DrawOperation.StrokePath -> pathBounds(operation.path, margin)
            is DrawOperation.EraserStroke -> pathBounds(operation.path, margin)
            is DrawOperation.SmoothLineWithArrow -> pathBounds(operation.path, margin)
            is DrawOperation.DrawPolyline -> RectF(
                min(operation.start.x, operation.end.x), min(operation.start.y, operation.end.y),
                max(operation.start.x, operation.end.x), max(operation.start.y, operation.end.y)
            ).apply {
                // Adds the previous segment's start, so the box also covers the segment that joins
                // into this one.
                operation.previousLine?.let { union(it.start.x, it.start.y) }
                inset(-margin, -margin)
            }
            is DrawOperation.Circle -> RectF(
                operation.center.x - operation.radius, operation.center.y - operation.radius,
                operation.center.x + operation.radius, operation.center.y + operation.radius
            ).apply { inset(-margin, -margin) }
            else -> {
                // Shapes may reach past the dragged box (mirrored parabola, 3-D depth, ellipses),
                // so the box grows by its larger side.
                val box = gestureBounds ?: RectF()
                // For example, a 100x40 box with margin 34 grows by 134 on every side, to 368x308.
                // Without gesture bounds the box starts empty at the origin.
                val extent = max(box.width(), box.height())
                RectF(box).apply { inset(-(extent + margin), -(extent + margin)) }
            }
        }
    }

    private fun pathBounds(path: Path, margin: Float): RectF {
        val bounds = path.getBounds()
        return RectF(bounds.left - margin, bounds.top - margin, bounds.right + margin, bounds.bottom + margin)
    }

    /**
     * 内容剪切：把路径内的内容取出交给回调，按设置擦除原处。
     */
    private suspend fun cutContent(toolConfig: ToolConfig, operation: DrawOperation.ContentCutPath) {
        // Closes a copy, so the clip is a closed region while the operation's own path is left
        // open.
        val androidPath = android.graphics.Path(operation.path.asAndroidPath()).apply { close() }
        val bounds = RectF()
        androidPath.computeBounds(bounds, true)
        // A cut narrower or shorter than one pixel returns early, and the callback is not called.
        if (bounds.width() < 1f || bounds.height() < 1f) return
        val cutBitmap = withContext(Dispatchers.Default) {
            try {
                // The extra pixel covers fractional edges, so a width of 10.5 becomes 11 pixels.
                Bitmap.createBitmap(bounds.width().toInt() + 1, bounds.height().toInt() + 1, Bitmap.Config.ARGB_8888).also { cut ->
                    Canvas(cut).apply {
                        // Shifts the canvas so the cut's top-left corner lands at (0,0) of the new
                        // bitmap.
                        translate(-bounds.left, -bounds.top)
                        clipPath(androidPath)
                        if (isInfiniteCanvas) {
                            // Tiles are drawn at their world positions, so only those currently
                            // loaded for the viewport can be cut.
                            _infiniteVisibleTiles.value.forEach { tile ->
                                if (!tile.bitmap.isRecycled) drawBitmap(tile.bitmap, tile.left, tile.top, null)
                            }
                        } else {
                            // The backing bitmap is drawn down to page size, so the cut is at page
                            // resolution, half that of the bitmap.
                            _canvasState.value.pageBitmap?.takeIf { !it.isRecycled }?.let {
                                drawBitmap(it, null, RectF(0f, 0f, currentPageSize.width, currentPageSize.height), null)
                            }
                        }
                    }
                }
            } catch (e: OutOfMemoryError) {
                Log.e("CanvasViewModel", "内容剪切内存不足", e)
                // On OutOfMemoryError the cut bitmap is null, but erasing and the callback below
                // still run.
                null
            }
        }
        if (toolConfig.eraseOriginal) {
            if (isInfiniteCanvas) {
                infiniteTileManager?.let { manager ->
                    pushInfiniteMutation(manager.clearPath(androidPath, bounds))
                    refreshInfiniteViewport()
                }
            } else {
                // The CLEAR mode sets the pixels inside the path to transparent.
                val clearPaint = Paint().apply {
                    style = Paint.Style.FILL
                    isAntiAlias = true
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
                commitToPageBitmap { canvas -> canvas.drawPath(androidPath, clearPaint) }
            }
        }
        // eraseAutoReturn is passed as needResetTool.
        contentCutCallback?.onContentCut(cutBitmap, Offset(bounds.left, bounds.top), bounds, toolConfig.eraseAutoReturn)
    }

    /**
     * 把操作绘制成独立位图，作为图层交给内容剪切回调。
     */
    private suspend fun createLayer(operations: List<DrawOperation>, needResetTool: Boolean, gestureBounds: RectF? = null) {
        if (operations.isEmpty()) return
        // Bounds are the union over all operations, each padded by operationBounds.
        val bounds = RectF(operationBounds(operations.first(), gestureBounds))
        operations.drop(1).forEach { bounds.union(operationBounds(it, gestureBounds)) }
        // A layer smaller than one pixel on either side is skipped without calling the callback.
        if (bounds.width() < 1f || bounds.height() < 1f) return
        val layer = withContext(Dispatchers.Default) {
            try {
                Bitmap.createBitmap(bounds.width().toInt() + 1, bounds.height().toInt() + 1, Bitmap.Config.ARGB_8888).also { bitmap ->
                    Canvas(bitmap).apply {
                        translate(-bounds.left, -bounds.top)
                        operations.forEach { it.drawOnAndroidCanvas(this) }
                    }
                }
            } catch (e: OutOfMemoryError) {
                Log.e("CanvasViewModel", "图层位图内存不足", e)
                null
            }
        } ?: return
        // The layer is placed at the top-left of its bounds in canvas coordinates.
        contentCutCallback?.onContentCut(layer, Offset(bounds.left, bounds.top), bounds, needResetTool)
    }

    /**
     * 工具变化时结束当前图形（折线不再接续上一段）。
     */
    fun finishShapeDrawing() {
        previousPolyline = null
        polylineSegmentCount = 0
    }

    /**
     * 把累积的折线段转为一个图层；不创建图层时，把它们绘入画布。
     */
    fun forceCreateAsLayer(toolConfig: ToolConfig) {
        // Collects the gathered segments before breaking the chain, and removes them by identity
        // so other elements stay.
        val segments = _canvasState.value.currentElements.filterIsInstance<DrawOperation.DrawPolyline>()
        finishShapeDrawing()
        if (segments.isEmpty()) return
        _canvasState.update { state -> state.copy(currentElements = state.currentElements.filterNot { op -> segments.any { it === op } }) }
        // Commits under the mutex, in the same order as other commits. Without gesture bounds,
        // segment bounds come from their endpoints.
        viewModelScope.launch {
            commitMutex.withLock {
                if (toolConfig.createAsLayer) {
                    createLayer(segments, needResetTool = false)
                } else {
                    segments.forEach { commitOperation(it) }
                }
            }
        }
    }

    // ==================== 激光笔 ====================

    fun clearLaserDrawing() {
        // Clears immediately and stops any countdown, so no delayed removal runs afterwards.
        laserClearJob?.cancel()
        laserClearJob = null
        _canvasState.update { it.copy(laserDrawingElements = emptyList()) }
    }

    fun selectLaserPen(toolsViewModel: ToolsViewModel) {
        ToggleLaserPenTool(this, toolsViewModel)()
    }

    fun setLaserQuickDisappear(enabled: Boolean, toolsViewModel: ToolsViewModel, context: Context) {
        LaserQuickDisappearChange(this, toolsViewModel, context)(enabled)
    }

    /**
     * Quick mode removes each stroke LASER_LINGER_DURATION_MS after it is drawn; otherwise all
     * strokes stay until that long after the last one.
     */
    fun resumeLaserClearCountdown(quickDisappear: Boolean) {
        // Each call restarts the timing. A stroke drawn during quick mode resets the 800 ms wait
        // for the next removal.
        laserClearJob?.cancel()
        laserClearJob = viewModelScope.launch {
            if (quickDisappear) {
                // The loop ends once the list is empty. A later stroke starts a new countdown
                // through detach.
                while (_canvasState.value.laserDrawingElements.isNotEmpty()) {
                    delay(LASER_LINGER_DURATION_MS)
                    _canvasState.update { it.copy(laserDrawingElements = it.laserDrawingElements.drop(1)) }
                }
            } else {
                delay(LASER_LINGER_DURATION_MS)
                _canvasState.update { it.copy(laserDrawingElements = emptyList()) }
            }
        }
    }

    // ==================== 文字与图片 ====================

    fun addTextToCanvasWithScreenCoordinates(
        text: String,
        startPoint: Offset,
        currentScale: Float,
        currentCanvasOffset: Offset,
        color: Color,
        fontSizePx: Float,
        fontWeight: Boolean,
        fontStyle: Boolean,
        rotation: Float,
        width: Float
    ) {
        // Blank or whitespace-only text is ignored.
        if (text.isBlank()) return
        // The same guard as screenToCanvas, also applied here to the width division below.
        val scale = if (currentScale.isNaN() || currentScale.isInfinite() || currentScale <= 0f) 1f else currentScale
        // The width is converted to canvas units, so 300 px at scale 2 becomes 150. fontSizePx is
        // stored unchanged.
        val operation = DrawOperation.TextElement(
            text = text,
            position = screenToCanvas(startPoint, scale, currentCanvasOffset),
            color = color,
            textSize = fontSizePx,
            isBold = fontWeight,
            isItalic = fontStyle,
            rotation = rotation,
            width = width / scale
        )
        // Commits under the mutex, so text is ordered with stroke commits.
        viewModelScope.launch { commitMutex.withLock { commitOperation(operation) } }
    }

    fun addImageToCanvasWithScreenCoordinates(
        context: Context,
        bitmap: Bitmap,
        position: Offset,
        currentScale: Float,
        currentCanvasOffset: Offset,
        size: Size,
        rotation: Float
    ) {
        // Runs first so that persistenceManager and undoManager exist before the commit.
        initPersistenceManager(context)
        val scale = if (currentScale.isNaN() || currentScale.isInfinite() || currentScale <= 0f) 1f else currentScale
        // Position and size both move to canvas units. For example, a 200x100 image at scale 2
        // becomes 100x50.
        val operation = DrawOperation.ImageElement(
            bitmap = bitmap,
            position = screenToCanvas(position, scale, currentCanvasOffset),
            size = Size(size.width / scale, size.height / scale),
            rotation = rotation
        )
        viewModelScope.launch { commitMutex.withLock { commitOperation(operation) } }
    }

    // ==================== 撤销 / 重做 / 清空 ====================

    suspend fun undo() {
        // Waits for queued strokes, so undo removes the most recent one and not an older one.
        awaitDetachedCommits()
        commitMutex.withLock {
            if (isInfiniteCanvas) {
                val manager = infiniteTileManager ?: return
                val mutation = infiniteUndoStack.removeLastOrNull() ?: return
                // A clear-all is undone from its backup. Other mutations are undone by restoring
                // the tile snapshots taken before them.
                if (mutation.type == InfiniteTileMutationType.CLEAR_ALL) {
                    manager.restoreClearAllBackup(mutation)
                } else {
                    manager.restoreSnapshots(mutation.before)
                }
                infiniteRedoStack += mutation
                refreshInfiniteViewport()
                updateUndoRedoState()
            } else {
                // Without an undo bitmap, or without undoManager, nothing changes.
                val bitmap = undoManager?.getUndoBitmap() ?: return
                undoStateUpdate(bitmap)
            }
        }
    }

    suspend fun redo() {
        awaitDetachedCommits()
        commitMutex.withLock {
            if (isInfiniteCanvas) {
                val manager = infiniteTileManager ?: return
                val mutation = infiniteRedoStack.removeLastOrNull() ?: return
                // Redoing a clear-all clears the tiles again. Other mutations reapply their after
                // snapshots.
                if (mutation.type == InfiniteTileMutationType.CLEAR_ALL) {
                    manager.clearAllTiles()
                } else {
                    manager.restoreSnapshots(mutation.after)
                }
                infiniteUndoStack += mutation
                refreshInfiniteViewport()
                updateUndoRedoState()
            } else {
                val bitmap = undoManager?.getRedoBitmap() ?: return
                redoWithBitmap(bitmap)
            }
        }
    }

    internal suspend fun undoStateUpdate(bitmap: Bitmap) {
        _canvasState.update {
                it.copy(
                    pageBitmap = bitmap,
                    currentElements = emptyList(),
                    shapeEditor = null
                )
            }
        // Runs after the state swap so undo/redo availability matches the new bitmap.
        updateUndoRedoState()
    }

    internal suspend fun redoWithBitmap(bitmap: Bitmap) {
        // Strokes and selection are dropped because the bitmap now holds the whole page; isDirty is
        // left unchanged.
        _canvasState.update { it.copy(pageBitmap = bitmap, strokes = emptyList(), selection = null) }
        updateUndoRedoState()
    }

    fun updateUndoRedoState() {
        // The infinite state comes from the local stacks, the finite state from undoManager, and
        // both are false when no manager exists.
        val (canUndo, canRedo) = if (isInfiniteCanvas) {
            infiniteUndoStack.isNotEmpty() to infiniteRedoStack.isNotEmpty()
        } else {
            (undoManager?.canUndo() ?: false) to (undoManager?.canRedo() ?: false)
        }
        _canvasState.update { it.copy(canUndo = canUndo, canRedo = canRedo) }
    }

    /**
     * 清空画布（可撤销）。fromUser false (a peer's clear) is not reported to the local drawing callback.
     */
    suspend fun clearCanvas(fromUser: Boolean = true) {
        // Queued strokes are committed before the clear, so none reappears on top of it.
        awaitDetachedCommits()
        commitMutex.withLock {
            // Breaks the polyline chain and drops previews, so nothing continues from before the
            // clear.
            finishShapeDrawing()
            _canvasState.update { it.copy(currentElements = emptyList(), currentDrawingElement = null) }
            if (isInfiniteCanvas) {
                val manager = infiniteTileManager ?: return
                val mutation = manager.clearAllTilesWithUndo()
                if (mutation != null) {
                    pushInfiniteMutation(mutation)
                } else {
                    // Too large to back up: the clear cannot be undone, nor can what came before.
                    releaseInfiniteHistory()
                    updateUndoRedoState()
                }
                // The visible tiles are emptied at once, before the refresh reloads them.
                _infiniteVisibleTiles.value = emptyList()
                refreshInfiniteViewport()
                infiniteCanvasAnchorCallback?.onCanvasCleared()
            } else {
                // On a finite page, the whole copy is cleared to transparent and recorded as an
                // undoable snapshot.
                commitToPageBitmap { canvas -> canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR) }
            }
        }
        // Reported after the mutex is released, and only for a clear made by the local user.
        if (fromUser) localDrawingCallback?.onCanvasCleared()
    }

    // ==================== 位图与保存 ====================

    /**
     * Keeps the aspect ratio and caps the pixel count, and both sides stay at least 1.
     */
    fun computeSafeFiniteBitmapSize(width: Int, height: Int): Pair<Int, Int> {
        val safeWidth = width.coerceAtLeast(1)
        val safeHeight = height.coerceAtLeast(1)
        val pixels = safeWidth.toLong() * safeHeight.toLong()
        // For example, 4096x4096 equals the cap exactly and is returned unchanged.
        if (pixels <= MAX_FINITE_BITMAP_PIXELS) return safeWidth to safeHeight
        // For example, 8000x4000 is 32,000,000 pixels, which gives a ratio of about 0.724 and a
        // size of 5792x2896, just under the cap.
        val ratio = sqrt(MAX_FINITE_BITMAP_PIXELS.toDouble() / pixels.toDouble())
        return (safeWidth * ratio).toInt().coerceAtLeast(1) to (safeHeight * ratio).toInt().coerceAtLeast(1)
    }

    /**
     * An empty page size becomes 1x1, because computeSafeFiniteBitmapSize lifts both sides to at
     * least 1.
     */
    fun createBlankFiniteBitmap(): Bitmap? {
        val (width, height) = computeSafeFiniteBitmapSize(
            (currentPageSize.width * 2f).toInt(),
            (currentPageSize.height * 2f).toInt()
        )
        return try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            Log.e("CanvasViewModel", "创建空白位图内存不足", e)
            null
        }
    }

    /**
     * Returns a mutable copy. A null config falls back to ARGB_8888, and a recycled source gives
     * null.
     */
    fun tryCopyBitmap(bitmap: Bitmap, tag: String): Bitmap? {
        if (bitmap.isRecycled) return null
        return try {
            bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
        } catch (e: OutOfMemoryError) {
            Log.e("CanvasViewModel", "复制位图内存不足: $tag", e)
            null
        }
    }

    /**
     * 加载当前页面位图。
     * 优先级：
     * 1. 当前页位图
     * 2. 旧版按文档区分的位图，仅作为兼容导入并迁移到当前页
     * 3. 空白位图
     */
    internal suspend fun loadPageBitmap(context: Context) {
        try {
            // A commit or save still writing the page (e.g. the exit save of the previous screen)
            // finishes before the page is read.
            awaitDetachedCommits()
            // The empty lock waits out any commit or save currently holding the mutex.
            commitMutex.withLock { }
            // History is cleared first, so it is gone even when there is no page and the function
            // returns early.
            undoManager?.clearHistory()
            // Without a page there is nothing to load, and the state is left as it was.
            val pageId = currentPageId ?: return
            initPersistenceManager(context)

            val currentPageKey = "canvas_draw_$pageId"
            // The legacy key is built only when a non-blank document id exists.
            val legacyPageKey = currentDocumentId
                ?.takeIf { it.isNotBlank() }
                ?.let { "canvas_draw_${it}_$pageId" }

            // An existing current-page file is used in preference to the legacy key.
            val hasCurrentPageKey = persistenceManager.fileExists(currentPageKey, PersistenceManager.FileType.IMAGE)
            // A current-page file always wins; the legacy key is only used when no current-page file
            // exists.
            val hasLegacyPageKey = legacyPageKey != null &&
                legacyPageKey != currentPageKey &&
                persistenceManager.fileExists(legacyPageKey, PersistenceManager.FileType.IMAGE)

            val loadedBitmap = when {
                hasCurrentPageKey -> currentPageKey
                hasLegacyPageKey -> legacyPageKey
                else -> null
            }
            // The backing bitmap is twice the page size, e.g. an 800x600 page asks for 1600x1200, then
            // goes through computeSafeFiniteBitmapSize.
            val bitmapWidth = (currentPageSize.width * 2f).toInt()
            val bitmapHeight = (currentPageSize.height * 2f).toInt()
            val (safeWidth, safeHeight) = computeSafeFiniteBitmapSize(bitmapWidth, bitmapHeight)
            // A decode failure falls back to a blank bitmap, and that blank bitmap can be null if
            // allocation fails.
            val bitmap = if (loadedBitmap != null) {
                val loadedBmp = persistenceManager.loadImage(loadedBitmap)
                if (loadedBmp != null) {
                    // A stored bitmap smaller on either side is stretched onto a full-size one; a
                    // larger one is kept as it is.
                    if (loadedBmp.width < safeWidth || loadedBmp.height < safeHeight) {
                        // The stored bitmap is stretched to fill the whole safe size, so old
                        // smaller saves keep covering the page.
                        val migrationBitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
                        Canvas(migrationBitmap).drawBitmap(
                            loadedBmp,
                            null,
                            RectF(0f, 0f, safeWidth.toFloat(), safeHeight.toFloat()),
                            null
                        )
                        // The decoded original is no longer needed once it has been drawn onto the
                        // full-size bitmap.
                        loadedBmp.recycle()
                        migrationBitmap
                    } else {
                        loadedBmp
                    }
                } else {
                    Log.w("CanvasViewModel", "页面位图文件存在但解码失败，重建空白位图: $loadedBitmap (pageId=$pageId)")
                    createBlankFiniteBitmap()
                }
            } else {
                createBlankFiniteBitmap()
            }

            // 从旧版位图加载时，将副本保存到当前页的键下
            if (legacyPageKey != null && loadedBitmap == legacyPageKey && bitmap != null && !bitmap.isRecycled) {
                // A copy is saved so the bitmap shown on screen is never recycled; the copy is
                // recycled even if saving throws.
                tryCopyBitmap(bitmap, "finite_legacy_bitmap_migration")?.let { migrationCopy ->
                    try {
                        persistenceManager.saveImage(migrationCopy, currentPageKey)
                    } finally {
                        migrationCopy.recycle()
                    }
                }
            }

            // When no bitmap exists, the state and the empty history are left as they are.
            if (bitmap != null) {
                // The state update runs on Main.
                withContext(Dispatchers.Main) {
                    _canvasState.update { it.copy(
                        pageBitmap = bitmap,
                        strokes = emptyList(),
                        selection = null,
                        isDirty = false,
                        isLoading = false
                    ) }
                }
                // The loaded bitmap becomes the first undo entry, after the cleared history.
                undoManager?.addBitmap(bitmap)
                updateUndoRedoState()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; other errors are only logged and leave
            // the state unchanged.
            throw e
        } catch (e: Exception) {
            Log.e("CanvasViewModel", "加载位图错误", e)
        }
    }

    internal suspend fun refreshInfiniteViewportTiles(
        manager: InfiniteTileManager,
        rect: RectF
    ) {
        // The list replaces the visible tiles as a whole.
        val tiles = manager.loadVisibleTiles(rect)
        // Tiles load on the caller's dispatcher; only the state write moves to Main.
        withContext(Dispatchers.Main) {
            _infiniteVisibleTiles.value = tiles
        }
    }

    /**
     * 保存位图到文件
     * Returns false when the write failed; with no file name to save under, true.
     */
    suspend fun saveBitmapToFileTask(targetFileName: String?, context: Context, bitmap: Bitmap): Boolean {
        try {
            // Explicit name first, then the current page's name; with neither, nothing is saved.
            val targetPageId = targetFileName
                ?: currentPageId?.let { finiteCanvasFileName(it) }
                ?: return true

            initPersistenceManager(context)

            // Returns the persistence manager's result directly.
            return getPersistenceManager().saveImage(bitmap, targetPageId)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("CanvasViewModel", "保存位图错误", e)
        } catch (oom: OutOfMemoryError) {
            // OutOfMemoryError isn't an Exception, so it needs its own catch.
            Log.e("CanvasViewModel", "保存位图内存不足", oom)
        }
        // Reached only after a logged failure.
        return false
    }

    /**
     * 立即保存当前画布：等待未完成的提交，再写页面位图或图块。
     */
    suspend fun forceSaveCurrentState(context: Context) {
        // Set before waiting, so the flag covers the wait for pending commits as well.
        _isSaving.value = true
        try {
            awaitDetachedCommits()
            commitMutex.withLock {
                if (isInfiniteCanvas) {
                    // On an infinite canvas, only tile saves that are still pending are flushed,
                    // and isDirty is not touched.
                    infiniteTileManager?.flushPendingTileSaves()
                } else {
                    // With no usable bitmap, the method returns, and the finally block still
                    // resets isSaving.
                    val bitmap = _canvasState.value.pageBitmap?.takeIf { !it.isRecycled } ?: return
                    // isDirty is cleared whenever the save task returns true, which includes the
                    // case where there was no file name to save under.
                    if (saveBitmapToFileTask(null, context, bitmap)) _canvasState.update { it.copy(isDirty = false) }
                }
            }
        } finally {
            _isSaving.value = false
        }
    }

    /**
     * Closes the undo manager. viewModelScope is cancelled by the framework, which also cancels
     * commit jobs still queued.
     */
    override fun onCleared() {
        undoManager?.close()
        undoManager = null
        super.onCleared()
    }

    companion object {
        private const val MAX_INFINITE_HISTORY = 30
        /**
         * 4096x4096 pixels, which is 64 MiB per ARGB_8888 bitmap at 4 bytes per pixel.
         */
        private const val MAX_FINITE_BITMAP_PIXELS = 16L * 1024L * 1024L
    }
}

/**
 * A completion handler for one submitted commit job. It runs once, whether the job finished,
 * failed or was cancelled, on whatever thread ends it.
 */
internal class SubmitDetachedDrawOperationCompletion(
    private val showPending: Boolean,
    private val viewModel: CanvasViewModel,
    private val detachedOperation: CanvasViewModel.DetachedDrawOperation,
    private val job: Job
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Preview cleanup happens only for operations that were shown as pending.
        if (showPending) {
            // Removes this operation's pending preview by identity, so equal-looking elements
            // stay.
            viewModel._canvasState.update { state ->
                state.copy(currentElements = state.currentElements.filterNot { it === detachedOperation.operation })
            }
            viewModel._infinitePendingOperations.update { pending -> pending.filterNot { it === detachedOperation } }
        }
        // Always unregister the job under its lock, however it ended.
        synchronized(viewModel.detachedCommitJobsLock) {
            viewModel.detachedCommitJobs.remove(job)
        }
    }
}
