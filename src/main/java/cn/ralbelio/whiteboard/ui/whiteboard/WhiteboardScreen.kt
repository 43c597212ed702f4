/*
 * Builds the whiteboard's main screen and the gesture and callback helpers it uses. scaleState and
 * offsetState hold the one view transform. The pinch/pan handler, the double-tap and bookmark
 * jumps and jumpToInfiniteWorldPoint are given it, and the page's graphicsLayer, the background,
 * canvas, locked layers, toolbars and screenToWorld read it. A pointer handler in the Initial pass
 * keeps the view model's multi-touch flag current, and GestureTransform acts only while that flag
 * is set and the view is unlocked. Image picks, crop results and browser picks run in coroutines
 * and end as background images or layers, with picks marked Pro checked first. CreateRoomAction
 * and InviteSubmitAction turn the collaboration dialog's plain callbacks into launched suspend
 * calls.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.WhiteboardDocument
import cn.ralbelio.whiteboard.realtime.CollaborationManager
import cn.ralbelio.whiteboard.realtime.applyRemoteDrawing
import cn.ralbelio.whiteboard.ui.background.BackgroundLayer
import cn.ralbelio.whiteboard.ui.background.BackgroundViewModel
import cn.ralbelio.whiteboard.ui.canvas.CanvasViewModel
import cn.ralbelio.whiteboard.ui.canvas.WhiteboardCanvas
import cn.ralbelio.whiteboard.ui.components.launchCameraPicker
import cn.ralbelio.whiteboard.ui.components.launchGalleryPicker
import cn.ralbelio.whiteboard.ui.export.ExportViewModel
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditor
import cn.ralbelio.whiteboard.ui.imageeditor.LockedImageLayers
import cn.ralbelio.whiteboard.ui.imagecrop.BackgroundCropTarget
import cn.ralbelio.whiteboard.ui.imagecrop.CanvasImageCropActivity
import cn.ralbelio.whiteboard.ui.pro.ProViewModel
import cn.ralbelio.whiteboard.ui.texteditor.TextInputEditor
import cn.ralbelio.whiteboard.ui.tools.ImageSelectionCallback
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import androidx.compose.runtime.key
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.components.PinnedPenColorPalette
import cn.ralbelio.whiteboard.ui.dialogs.CollaborationDialog
import cn.ralbelio.whiteboard.ui.dialogs.HelpDialog
import cn.ralbelio.whiteboard.ui.dialogs.MoreOption
import cn.ralbelio.whiteboard.ui.dialogs.PolygonSidesPickerDialog
import cn.ralbelio.whiteboard.ui.imageeditor.MovableImageBox
import cn.ralbelio.whiteboard.ui.imageviewer.ImageBrowserBottomSheet
import cn.ralbelio.whiteboard.ui.imageviewer.SourceType
import cn.ralbelio.whiteboard.ui.privacy.PrivacyPolicyDialog
import cn.ralbelio.whiteboard.ui.pro.ProUpgradeDialog
import cn.ralbelio.whiteboard.ui.resourcebrowser.ResourceBrowserScreen
import cn.ralbelio.whiteboard.ui.scanner.BatchBackgroundScanner
import cn.ralbelio.whiteboard.ui.texteditor.MovableTextBox
import cn.ralbelio.whiteboard.ui.tools.BottomToolbar
import cn.ralbelio.whiteboard.ui.tools.Shortcutbar
import cn.ralbelio.whiteboard.ui.tools.UndoRedobar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bounds for pinch zoom, double-tap jumps and bookmark jumps: at most 5x out from scale 1 and 8x
 * in.
 */
private const val MIN_GESTURE_SCALE = 0.2f
private const val MAX_GESTURE_SCALE = 8f

/**
 * The main screen: the current page's background and canvas under the pan/zoom/jump/lock gestures,
 * the image and text layers and editors, the toolbars, and the dialogs their flags open. It joins the
 * view models, registers the canvas callbacks and hands image picks on as [ImageSelectionCallback].
 */
@Composable
fun WhiteboardScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val whiteboardViewModel: WhiteboardViewModel = hiltViewModel()
    val exportViewModel: ExportViewModel = hiltViewModel()
    val proViewModel: ProViewModel = hiltViewModel()
    // The canvas, tools and background view models come from viewModel() rather than
    // hiltViewModel(), so they are built by the default factory without injection.
    val canvasViewModel: CanvasViewModel = viewModel()
    val toolsViewModel: ToolsViewModel = viewModel()
    val backgroundViewModel: BackgroundViewModel = viewModel()
    // remember keeps one manager only while this composable stays in composition, unlike the view
    // models, which outlive it.
    val collaborationManager = remember { CollaborationManager(context) }

    val currentDocument = whiteboardViewModel.currentDocument.collectAsState()
    val collaborationState = collaborationManager.uiState.collectAsState()
    val currentPage = whiteboardViewModel.currentPage.value
    // A missing document or missing metadata counts as page mode, not infinite canvas.
    val isInfiniteCanvasMode = currentDocument.value?.metadata?.isInfiniteCanvas == true
    // Page size and aspect ratio are recomputed on every recomposition, so a page change picks up
    // the new values.
    val pageSize = whiteboardViewModel.currentPageSize(context)
    val aspectRatio = whiteboardViewModel.aspectRatio(context)

    // Scale 1 and a zero offset show the page fitted and centred, with no zoom or pan.
    val scaleState = remember { mutableStateOf(1f) }
    val offsetState = remember { mutableStateOf(Offset.Zero) }
    // While true, pinch/pan is ignored and the multi-touch flag is forced to false.
    val isLockedState = remember { mutableStateOf(false) }
    val isPressed = remember { mutableStateOf(false) }
    // Stays Size.Zero until the first layout, so infinite-canvas mapping and layer centring before
    // then use a zero viewport.
    val viewportSize = remember { mutableStateOf(Size.Zero) }
    // Picked bitmaps become movable layers unless the toolbar switches this to background mode
    // through setImageProcessMode(true).
    val imageProcessMode = remember { mutableStateOf(ImageProcessMode.AS_OBJECT) }
    // Set before the crop editor launches and handed to launchImageEditKit along with the other
    // launch arguments.
    val launchingCropEditor = remember { mutableStateOf(false) }
    // New layers are centred in the page, or on the infinite canvas in what is on screen (layer
    // positions are screen positions).
    val layerArea = if (isInfiniteCanvasMode) viewportSize.value else pageSize
    // The inverse of the infinite canvas's draw transform (WhiteboardCanvas); a page keeps screen
    // positions.
    val screenToWorld: (Offset) -> Offset = { point ->
        if (!isInfiniteCanvasMode) {
            point
        } else {
            // Example with a 1000x2000 viewport and page, scale 2 and offset zero: screen point
            // (700, 1000) maps to x = (700 - 0 - 500) / 2 + 500 = 600 and y = (1000 - 0 - 1000) /
            // 2 + 1000 = 1000.
            val scale = scaleState.value.coerceAtLeast(0.01f)
            Offset(
                x = (point.x - offsetState.value.x - viewportSize.value.width / 2f) / scale + pageSize.width / 2f,
                y = (point.y - offsetState.value.y - viewportSize.value.height / 2f) / scale + pageSize.height / 2f
            )
        }
    }
    val showPinnedPalette = remember { PinnedColorPaletteState() }
    val showHelpDialog = remember { mutableStateOf(false) }
    val showPrivacyPolicy = remember { mutableStateOf(false) }
    val showCollaborationDialog = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    // Dialog flags owned by view models arrive as collected flows; the help, privacy,
    // collaboration and scanner flags above are local to this screen.
    val showProDialog by proViewModel.showProDialog.collectAsState()
    val showPolygonSidesPicker by toolsViewModel.showPolygonSidesPickerDialog.collectAsState()
    val imageBrowserState by toolsViewModel.imageBrowserState.collectAsState()
    val showResourceBrowser by toolsViewModel.showResourceBrowser.collectAsState()
    val pendingPdfImport by whiteboardViewModel.pendingPdfImportConfirmation.collectAsState()
    val movableImageStates by toolsViewModel.movableImageStates.collectAsState()
    val lockedImageStates by toolsViewModel.lockedImageStates.collectAsState()
    val movableTextStates by toolsViewModel.movableTextStates.collectAsState()
    val toolConfig by toolsViewModel.toolConfig.collectAsState()
    val bottomToolbarState by toolsViewModel.bottomToolbarState.collectAsState()
    // Collaboration mode means a live connection, not just an open collaboration dialog.
    val isCollaborationMode = collaborationState.value.isConnected

    // Keyed on Unit, so it runs once each time the screen enters composition. The persistence
    // managers are set up before the whiteboard view model connects to the canvas and background
    // view models.
    LaunchedEffect(Unit) {
        toolsViewModel.initPersistenceManager(context)
        canvasViewModel.initPersistenceManager(context)
        backgroundViewModel.initPersistenceManager(context)
        whiteboardViewModel.connectCanvasViewModel(canvasViewModel, backgroundViewModel)
        // Each canvas callback is a fresh adapter object, so re-entering composition replaces the
        // earlier ones.
        canvasViewModel.setContentCutCallback(ContentCutHandler(toolsViewModel, context, whiteboardViewModel))
        canvasViewModel.setInfiniteCanvasAnchorCallback(InfiniteAnchorCallback(whiteboardViewModel))
        canvasViewModel.setEraserCompleteCallback(eraserCompleteResetCallback(toolsViewModel))
        // From here on the canvas asks the collaboration adapter whether drawing is allowed and
        // reports strokes and clears to it.
        canvasViewModel.setLocalDrawingCallback(CollaborationLocalDrawing(collaborationManager))
        // The canvas starts with the colour and width the toolbar shows as selected.
        canvasViewModel.setColor(toolsViewModel.currentColor)
        canvasViewModel.setStrokeWidth(toolsViewModel.currentWidth)
    }
    // Restarts whenever the document id or page id changes, and does nothing while either is
    // missing.
    LaunchedEffect(currentDocument.value?.id, currentPage?.id) {
        // Text and image layers are kept per page.
        val documentId = currentDocument.value?.id ?: return@LaunchedEffect
        val pageId = currentPage?.id ?: return@LaunchedEffect
        // Rebinds the movable and locked overlay layers to the newly shown page.
        toolsViewModel.bindOverlayPage(context, documentId, pageId)
    }
    LaunchedEffect(Unit) {
        // snapshotFlow re-reads scale and offset whenever either state changes and passes each new
        // pair to the tools view model's collector.
        snapshotFlow(scaleOffsetSupplier(scaleState, offsetState)).collect(canvasTransformCollector(toolsViewModel))
    }
    LaunchedEffect(collaborationManager) {
        // Remote strokes are applied straight to the canvas view model for as long as this manager
        // stays the effect's key.
        collaborationManager.drawingEvents.collect { canvasViewModel.applyRemoteDrawing(it) }
    }
    LaunchedEffect(collaborationManager) {
        // Remote image events go to the tools view model, which owns the image layers.
        collaborationManager.imageEvents.collect(collaborationImageEventCollector(toolsViewModel))
    }
    DisposableEffect(collaborationManager) {
        // The helper's value ends the block, so it must be the DisposableEffectResult that Compose
        // runs when the key changes or the screen leaves.
        CollaborationDisposeEffect(collaborationManager, toolsViewModel, coroutineScope, canvasViewModel, context)
    }
    DisposableEffect(lifecycleOwner) {
        // Leaving the app saves the document, as the page switch and the exit save in the canvas do.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) whiteboardViewModel.saveStateBeforeExit()
        }
        // Keyed on the lifecycle owner, so a new owner gets a new observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its value, as the block's last expression, is the effect's dispose result.
        LifecycleObserverDisposeEffect(lifecycleOwner, observer)
    }

    // A result without an Intent or without an output Uri is dropped without a message; a
    // cancelled crop usually ends here.
    val cropLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@rememberLauncherForActivityResult
        val outputUri = data.data ?: return@rememberLauncherForActivityResult
        // Loading and decoding the cropped image runs on the IO dispatcher rather than the main
        // thread.
        coroutineScope.launch(Dispatchers.IO) {
            // The replace-background extra defaults to false, so the crop result becomes a layer
            // unless the crop activity asked otherwise.
            loadImageForEdit(
                context = context,
                outputUri = outputUri,
                replaceBackground = data.getBooleanExtra(CanvasImageCropActivity.EXTRA_REPLACE_BACKGROUND, false),
                backgroundTarget = BackgroundCropTarget.from(data),
                whiteboardViewModel = whiteboardViewModel,
                toolsViewModel = toolsViewModel,
                pageSize = layerArea
            )
        }
    }
    // A Pro pick while Pro features are locked opens the upgrade dialog instead.
    val launchUnlessLocked: (Boolean, suspend CoroutineScope.() -> Unit) -> Unit = { isPro, block ->
        if (isPro && !proViewModel.canUseProFeatures()) {
            proViewModel.showProUpgradeDialog()
        } else {
            // Non-Pro picks, and Pro picks while Pro features are usable, run in the screen's
            // coroutine scope.
            coroutineScope.launch(block = block)
        }
    }
    val onPickedBitmap: (Bitmap) -> Unit = { bitmap ->
        coroutineScope.launch(Dispatchers.Default) {
            // imageProcessMode is passed as State, so background or layer is decided when
            // processing runs, not when the picker opened.
            processSelectedImage(bitmap, imageProcessMode, backgroundViewModel, whiteboardViewModel, context, toolsViewModel, layerArea)
        }
    }
    val launchGallery = launchGalleryPicker(onImageSelected = onPickedBitmap)
    val startCropEditor: (Uri) -> Unit = { uri ->
        launchingCropEditor.value = true
        coroutineScope.launch {
            // The crop target is read from the document current at tap time.
            launchImageEditKit(BackgroundCropTarget.from(currentDocument.value), context, cropLauncher, uri, whiteboardViewModel, launchingCropEditor)
        }
    }
    // The crop tool without an image first picks one from the gallery.
    val launchGalleryForCrop = launchGalleryPicker(onImageUriSelected = startCropEditor, onImageSelected = onPickedBitmap)
    // Camera captures take the same path as gallery bitmaps and honour the same process mode.
    val launchCamera = launchCameraPicker(onImageCaptured = onPickedBitmap)
    // Rebuilt only when one of the three launchers changes; otherwise it keeps the lambdas
    // captured when it was created.
    val imageSelectionCallback = remember(launchGallery, launchCamera, launchGalleryForCrop) {
        object : ImageSelectionCallback {
            override fun launchCamera() = launchCamera()
            override fun launchGallery() = launchGallery()
            override fun launchBackgroundScanner() {
                // Only raises the flag; the scanner itself is composed near the end of the screen.
                showScanner.value = true
            }
            override fun applyBackgroundTemplate(bitmap: Bitmap) {
                // Templates always become a background on white and ignore the process mode.
                coroutineScope.launch { setImageOnWhiteBackground(bitmap, backgroundViewModel, whiteboardViewModel, context) }
            }
            override fun launchImageEditKit(inputUri: Uri?) {
                // A null Uri first opens the gallery; a picked Uri then reaches startCropEditor
                // through onImageUriSelected.
                if (inputUri == null) launchGalleryForCrop() else startCropEditor(inputUri)
            }
            override fun setImageProcessMode(isBackground: Boolean) {
                imageProcessMode.value = if (isBackground) ImageProcessMode.AS_BACKGROUND else ImageProcessMode.AS_OBJECT
            }
        }
    }

    // Pointer handlers added later in the chain sit further in, but the Initial-pass observer
    // still sees every event before the inner handlers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .testTag("whiteboard_screen")
            .onSizeChanged { viewportSize.value = Size(it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(Unit) { awaitPointerEventScope { observeMultiTouch(whiteboardViewModel, isLockedState) } }
            .pointerInput(pageSize) {
                detectTransformGestures(
                    onGesture = GestureTransform(
                        whiteboardViewModel, MIN_GESTURE_SCALE, MAX_GESTURE_SCALE, this, pageSize,
                        isLockedState, scaleState, offsetState
                    )
                )
            }
            .pointerInput(pageSize, isInfiniteCanvasMode) {
                // Double tap jumps the view, long press goes to the lock toggle, and each press
                // updates isPressed through trackPress.
                detectTapGestures(
                    onDoubleTap = CanvasJumpGesture(
                        1f, Offset.Zero, context, isLockedState, collaborationState, currentDocument,
                        isInfiniteCanvasMode, MIN_GESTURE_SCALE, MAX_GESTURE_SCALE, pageSize, scaleState, offsetState
                    ),
                    onLongPress = CanvasLockToggle(context, isLockedState),
                    onPress = { trackPress(isPressed, it) }
                )
            }
    ) {
        // Scale and offset are read once here, so every layer below gets the same values in a
        // frame.
        val scale = scaleState.value
        val offset = offsetState.value
        // A page is drawn in page coordinates and moved as a whole; the infinite canvas maps the
        // viewport itself.
        val pageModifier = if (isInfiniteCanvasMode) {
            Modifier.fillMaxSize()
        } else {
            // graphicsLayer scales about the box centre by default, and the box is centred in the
            // screen. That is why GestureTransform treats the page centre as sitting at the
            // viewport centre plus offset.
            Modifier
                .align(Alignment.Center)
                .aspectRatio(aspectRatio)
                .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
        }
        // Children paint in order: background, then locked images, then strokes, so later ones
        // cover earlier ones.
        Box(modifier = pageModifier) {
            // In infinite mode the background gets the viewport transform and world size to draw
            // its own mapping; in page mode the graphicsLayer above already moves it.
            BackgroundLayer(
                whiteboardViewModel = whiteboardViewModel,
                background = currentPage?.background,
                viewModel = backgroundViewModel,
                modifier = Modifier.fillMaxSize(),
                aspectRatio = aspectRatio,
                isInfiniteCanvas = isInfiniteCanvasMode,
                viewportScale = scale,
                viewportOffset = offset,
                viewportSize = viewportSize.value,
                canvasWorldSize = pageSize
            )
            // Locked layers sit under the drawing, as in the export.
            LockedImageLayers(lockedImageStates, isInfiniteCanvasMode, scale, offset, viewportSize.value, pageSize)
            // In infinite mode the canvas applies scale and offset itself; in page mode it draws
            // in page coordinates inside the scaled box.
            WhiteboardCanvas(
                viewModel = canvasViewModel,
                toolsViewModel = toolsViewModel,
                whiteboardViewModel = whiteboardViewModel,
                modifier = Modifier.fillMaxSize(),
                pageId = currentPage?.id,
                documentId = currentDocument.value?.id,
                isInfiniteCanvas = isInfiniteCanvasMode,
                viewportScale = scale,
                viewportOffset = offset,
                viewportSize = viewportSize.value,
                canvasWorldSize = pageSize,
                aspectRatio = aspectRatio
            )
        }
        // key(state.id) ties each box's remembered state to its layer id, so removing one layer
        // does not shift another box's drag or size state.
        movableImageStates.forEach { state ->
            key(state.id) {
                // Position and size go to the image editor manager, and rotation goes to the tools
                // view model; a single tap does nothing.
                MovableImageBox(
                    initialState = state,
                    onPositionChange = { id, position -> toolsViewModel.imageEditorManager.updateImagePosition(id, position) },
                    onSizeChange = { id, width -> toolsViewModel.imageEditorManager.updateImageSize(id, width) },
                    onRotationChange = { id, rotation -> toolsViewModel.updateImageRotation(id, rotation) },
                    onTap = {},
                    onDoubleTap = { id -> toolsViewModel.imageEditorManager.editExistingImage(id) },
                    onLongPress = { id -> coroutineScope.launch { unlockLocalImageAction(collaborationManager, id, toolsViewModel) } },
                    onLockTap = { id ->
                        coroutineScope.launch {
                            // Locking an image applies it to the canvas and shares it with the
                            // room through the manager and collaboration state.
                            applyMovableImageToCanvas(toolsViewModel, id, collaborationManager, canvasViewModel, context, collaborationState)
                        }
                    }
                )
            }
        }
        // Text boxes differ from images here: a single tap applies the text to the canvas, and a
        // long press discards it.
        movableTextStates.forEach { state ->
            key(state.id) {
                MovableTextBox(
                    initialState = state,
                    onPositionChange = { id, position -> toolsViewModel.textEditorManager.updateTextPosition(id, position) },
                    onWidthChange = { id, width -> toolsViewModel.textEditorManager.updateWidth(id, width) },
                    onRotationChange = { id, rotation -> toolsViewModel.textEditorManager.updateRotation(id, rotation) },
                    onTap = { id -> coroutineScope.launch { applyTextToCanvasAction(toolsViewModel, id, canvasViewModel, context) } },
                    onDoubleTap = { id -> toolsViewModel.textEditorManager.editExistingText(id) },
                    onLongPress = { id -> toolsViewModel.textEditorManager.removeTextState(id) },
                    onLockTap = { id, preview ->
                        coroutineScope.launch {
                            // The scale is floored at 0.01 as screenToWorld does. The preview
                            // snapshot is turned into a locked image at the world point of its
                            // screen position.
                            lockTextAsImageAction(
                                toolsViewModel, id, context, isInfiniteCanvasMode, scaleState.value.coerceAtLeast(0.01f),
                                preview, collaborationManager, { screenToWorld(it) }, collaborationState
                            )
                        }
                    },
                    viewportBounds = Rect(Offset.Zero, viewportSize.value)
                )
            }
        }

        // Shared by the side bar and the bottom toolbar; options not listed are ignored here.
        val onOptionSelected: (MoreOption) -> Unit = { option ->
            when (option) {
                MoreOption.UPGRADE_TO_PRO -> proViewModel.showProUpgradeDialog()
                MoreOption.HELP -> showHelpDialog.value = true
                MoreOption.PRIVACY_POLICY -> showPrivacyPolicy.value = true
                MoreOption.COLLABORATE -> showCollaborationDialog.value = true
                else -> Unit
            }
        }
        UndoRedobar(
            viewModel = toolsViewModel,
            canvasViewModel = canvasViewModel,
            whiteboardViewModel = whiteboardViewModel,
            exportViewModel = exportViewModel,
            proViewModel = proViewModel,
            currentScale = scaleState.value,
            currentOffset = offsetState.value,
            canvasWorldSize = pageSize,
            isCollaborationMode = isCollaborationMode,
            onCollaborationRequested = { showCollaborationDialog.value = true },
            onJumpToBookmark = { bookmark ->
                // A system bookmark centres its world point; a user bookmark restores its view.
                val jumped = jumpToInfiniteWorldPoint(
                    isInfiniteCanvasMode, MIN_GESTURE_SCALE, MAX_GESTURE_SCALE, pageSize, scaleState, offsetState,
                    bookmark.worldX, bookmark.worldY, bookmark.scale
                )
                if (!jumped) {
                    // A user bookmark's scale and offset are restored unchanged, without clamping
                    // to the gesture bounds.
                    scaleState.value = bookmark.scale
                    offsetState.value = Offset(bookmark.offsetX, bookmark.offsetY)
                }
            },
            modifier = Modifier.align(Alignment.TopEnd)
        )
        // The side bar gets the image callback so camera, gallery, scanner and crop requests come
        // back to this screen.
        Shortcutbar(
            viewModel = toolsViewModel,
            whiteboardViewModel = whiteboardViewModel,
            proViewModel = proViewModel,
            modifier = Modifier.align(Alignment.CenterStart),
            context = context,
            imageSelectionCallback = imageSelectionCallback,
            onOptionSelected = onOptionSelected
        )
        // The bottom toolbar gets the current view and viewport size alongside the same image
        // callback and option handler.
        BottomToolbar(
            toolsViewModel = toolsViewModel,
            whiteboardViewModel = whiteboardViewModel,
            backgroundViewModel = backgroundViewModel,
            canvasViewModel = canvasViewModel,
            exportViewModel = exportViewModel,
            modifier = Modifier.align(Alignment.BottomCenter),
            context = context,
            currentScale = scaleState.value,
            currentOffset = offsetState.value,
            viewportSize = viewportSize.value,
            imageSelectionCallback = imageSelectionCallback,
            onOptionSelected = onOptionSelected,
            onPinColorPalette = { showPinnedPalette.value = true },
            isCollaborationMode = isCollaborationMode,
            onCollaborationRequested = { showCollaborationDialog.value = true },
            proViewModel = proViewModel
        )
        // The palette stays open until its close button clears the flag; a picked colour does not
        // close it.
        if (showPinnedPalette.value) {
            // A picked colour goes to the selected pen and the canvas, as the colour picker's does.
            val commitColor: (Color) -> Unit = {
                toolsViewModel.setQuickColor(bottomToolbarState.selectedColorIndex, it, context)
                canvasViewModel.setColor(it)
            }
            // The current colour is read on each recomposition, so a change made elsewhere shows
            // in the palette.
            PinnedPenColorPalette(
                currentColor = toolsViewModel.getCurrentColor(),
                onColorSelected = commitColor,
                onCustomColorPreview = { toolsViewModel.previewQuickColor(bottomToolbarState.selectedColorIndex, it) },
                onCustomColorCommit = commitColor,
                onClose = { showPinnedPalette.value = false },
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
        // The open editor stands above the toolbars and takes the input.
        ImageEditor(toolsViewModel)
        // New text boxes use layerArea, so they are centred like new image layers.
        TextInputEditor(toolsViewModel, layerArea, context = context)
    }

    if (showHelpDialog.value) {
        val hideHelp = HideHelpDialogAction(showHelpDialog)
        // Turning off the platform default width lets the help content choose its own width; the
        // same action closes it from outside taps and from its own button.
        Dialog(onDismissRequest = hideHelp, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(shape = RoundedCornerShape(16.dp)) { HelpDialog(onDismiss = hideHelp) }
        }
    }
    if (showPrivacyPolicy.value) {
        // Reopened from the menu as already accepted, with Accept and Decline both only hiding it.
        PrivacyPolicyDialog(
            hasUserAcceptedPrivacyPolicy = true,
            onAccept = { showPrivacyPolicy.value = false },
            onDecline = { showPrivacyPolicy.value = false }
        )
    }
    if (showProDialog) ProUpgradeDialog(onDismiss = { proViewModel.dismissProUpgradeDialog() }, model = proViewModel)
    // skipPartiallyExpanded opens the sheet fully at once; the sheet's dismiss and the picker's
    // own dismiss use the same action.
    if (showPolygonSidesPicker) {
        ModalBottomSheet(
            onDismissRequest = DismissPolygonSidesPickerAction(toolsViewModel),
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            PolygonSidesPickerDialog(
                initialSides = toolConfig.numberOfSide,
                onSidesSelected = SetPolygonSideCount(toolsViewModel),
                onDismiss = DismissPolygonSidesPickerAction(toolsViewModel)
            )
        }
    }
    if (showCollaborationDialog.value) {
        Dialog(onDismissRequest = { showCollaborationDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp)) {
                // Room creation and joining run as launched coroutines, so the dialog's plain
                // callbacks return at once.
                CollaborationDialog(
                    state = collaborationState.value,
                    onCreateRoom = CreateRoomAction(
                        coroutineScope, whiteboardViewModel, toolsViewModel, collaborationManager,
                        currentDocument, canvasViewModel, context
                    ),
                    onJoinRoom = InviteSubmitAction(coroutineScope, whiteboardViewModel, context, canvasViewModel, collaborationManager),
                    onDisconnect = DisconnectCollaboration(collaborationManager),
                    onCopied = ShowCollabCopiedToast(context)
                )
            }
        }
    }
    if (imageBrowserState.isVisible) {
        ImageBrowserBottomSheet(
            sourceType = imageBrowserState.sourceType,
            onImageSelected = { bitmap, sourceType, isPro ->
                launchUnlessLocked(isPro) {
                    // Paper and sketching templates replace the page background and close the
                    // browser; any other source is added as an image layer.
                    if (sourceType == SourceType.PAPERS || sourceType == SourceType.KID_SKETCHING) {
                        setImageOnWhiteBackground(bitmap, backgroundViewModel, whiteboardViewModel, context)
                        toolsViewModel.hideImageBrowser()
                    } else {
                        selectImageAndCloseImageBrowser(toolsViewModel, context, layerArea, bitmap, sourceType)
                    }
                }
            },
            onDismiss = { toolsViewModel.hideImageBrowser() }
        )
    }
    if (showResourceBrowser) {
        ResourceBrowserScreen(
            onDismiss = { toolsViewModel.hideResourceBrowser() },
            onImageSelected = { bitmap, isPro, _ ->
                launchUnlessLocked(isPro) { importBitmapLayerAndHide(toolsViewModel, context, bitmap, layerArea) }
            },
            onDocumentSelected = { document, isPro ->
                launchUnlessLocked(isPro) {
                    // The browser is hidden before the import is awaited, so it does not stay open
                    // during a long PDF import.
                    toolsViewModel.hideResourceBrowser()
                    whiteboardViewModel.importPdfFileAsNewFiniteDocumentAwait(
                        context, document.file, document.title, document.pageCount,
                        document.sourceKey, document.sourceTitle, document.sourceUrl
                    )
                }
            }
        )
    }
    if (showScanner.value) {
        BatchBackgroundScanner(
            onDismiss = { showScanner.value = false },
            onDone = { uris ->
                showScanner.value = false
                coroutineScope.launch { importScannedPages(whiteboardViewModel, context, uris) }
            }
        )
    }
    // Shown while a request is pending; the choice goes back to the view model that raised the
    // request.
    pendingPdfImport?.let { request ->
        PdfImportConfirmationDialog(request, whiteboardViewModel::resolvePdfImportConfirmation)
    }
}

internal fun showImageLoadFailed(context: Context) {
    // Uses the string resource for the current locale and a short duration.
    Toast.makeText(context, context.getString(R.string.failed_to_load_image), Toast.LENGTH_SHORT).show()
}

/**
 * Centres the infinite canvas on a world point at [fallbackScale] (clamped). Returns false, changing
 * nothing, off the infinite canvas or without a point. The canvas draws a world point at
 * (world - world size / 2) * scale + viewport centre + offset, its world being the page size.
 */
internal fun jumpToInfiniteWorldPoint(
    isInfiniteMode: Boolean,
    minScale: Float,
    maxScale: Float,
    viewportSize: Size,
    scaleState: MutableState<Float>,
    offsetState: MutableState<Offset>,
    targetWorldX: Float?,
    targetWorldY: Float?,
    fallbackScale: Float
): Boolean {
    // Example with bounds 0.2 to 8, a size of 1000x2000 and target (700, 1000): fallback 10 clamps
    // to 8, giving offset x = -(700 - 500) * 8 = -1600 and y = 0. The size argument serves as the
    // world size, and the call sites pass the page size.
    if (!isInfiniteMode || targetWorldX == null || targetWorldY == null) return false
    val scale = fallbackScale.coerceIn(minScale, maxScale)
    scaleState.value = scale
    offsetState.value = Offset(
        x = -(targetWorldX - viewportSize.width / 2f) * scale,
        y = -(targetWorldY - viewportSize.height / 2f) * scale
    )
    return true
}

/**
 * Pinch/pan callback: it zooms around the gesture centroid, clamped to [minGestureScale,
 * maxGestureScale].
 */
private class GestureTransform(
    private val whiteboardViewModel: WhiteboardViewModel,
    private val minGestureScale: Float,
    private val maxGestureScale: Float,
    private val scope: PointerInputScope,
    private val pageSize: Size,
    private val isLockedState: MutableState<Boolean>,
    private val scaleState: MutableState<Float>,
    private val offsetState: MutableState<Offset>
) : (Offset, Offset, Float, Float) -> Unit {
    /**
     * detectTransformGestures calls this for each change, one-finger drags included, with centroid
     * and pan in px.
     */
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float
    ) {
        // Transforms apply only with two or more fingers down and the view unlocked, so a
        // one-finger drag never moves the view.
        if (!isLockedState.value && whiteboardViewModel.isMultiTouch.value) {
            val zoomChange = when {
                // Zoom within 0.001 of 1 (e.g. 1.0005) counts as no zoom, so tiny jitter does not
                // rescale.
                abs(zoom - 1f) < 0.001f -> 1f
                else -> zoom
            }
            // Pan components below 0.2 px are dropped, so a still two-finger hold does not drift.
            val threshold = 0.2f
            val filteredPan = Offset(
                x = if (abs(pan.x) < threshold) 0f else pan.x,
                y = if (abs(pan.y) < threshold) 0f else pan.y
            )
            // With neither zoom nor pan, the state is not rewritten.
            if (zoomChange == 1f && filteredPan == Offset.Zero) {
                return
            }
            val oldScale = scaleState.value
            val newScale = (oldScale * zoomChange).coerceIn(minGestureScale, maxGestureScale)
            // scope.size is the full-screen box; with a zero offset the page centre sits at its
            // centre.
            val viewportCenter = Offset(scope.size.width / 2f, scope.size.height / 2f)
            // Floor of 0.01 keeps the division below finite if the stored scale is zero.
            val safeOldScale = oldScale.coerceAtLeast(0.01f)
            // Example with a 1000x2000 box and page, scale 1, zero offset, centroid (700, 1000),
            // zoom 2 and no pan: the pivot page point is (700, 1000) and the new offset is x = 700
            // - 500 - 200 * 2 = -200, y = 0. At scale 2 that page point draws at (700 - 500) * 2 +
            // 500 - 200 = 700, so it stays under the fingers.
            val pivotPx = centroid - offsetState.value
            val pageCenter = Offset(pageSize.width / 2f, pageSize.height / 2f)
            // Maps the centroid from screen to page coordinates. The page centre is drawn at
            // viewport centre plus offset.
            val pivotPage = pageCenter + (pivotPx - viewportCenter) / safeOldScale
            // The offset is chosen so the same page point sits under centroid + pan at the new
            // scale.
            val targetOffset = Offset(
                x = centroid.x + filteredPan.x - viewportCenter.x - (pivotPage.x - pageCenter.x) * newScale,
                y = centroid.y + filteredPan.y - viewportCenter.y - (pivotPage.y - pageCenter.y) * newScale
            )
            // A NaN or infinite component resets to 0 rather than corrupting the stored offset.
            val safeOffset = Offset(
                x = if (targetOffset.x.isInfinite() || targetOffset.x.isNaN()) 0f else targetOffset.x,
                y = if (targetOffset.y.isInfinite() || targetOffset.y.isNaN()) 0f else targetOffset.y
            )
            // Offset and scale are written together in the same callback, so the next frame reads
            // a matching pair.
            offsetState.value = safeOffset
            scaleState.value = newScale
        }
    }
}

/**
 * Loops until the pointer-input coroutine is cancelled, refreshing the view model's multi-touch
 * flag on every event.
 */
private suspend fun AwaitPointerEventScope.observeMultiTouch(
    whiteboardViewModel: WhiteboardViewModel,
    isLockedState: MutableState<Boolean>
) {
    // Never returns on its own; awaitPointerEvent ends it by throwing when the pointerInput
    // coroutine is cancelled.
    while (true) {
        // The Initial pass sees each event before child handlers can consume it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Counts fingers still down in this event, so lifting to one finger clears the flag on the
        // next event.
        whiteboardViewModel._isMultiTouch.value =
            !isLockedState.value && event.changes.count { it.pressed } > 1
    }
}

/**
 * Adapts room creation to a () -> Unit click callback. The suspend work runs in coroutineScope, so
 * the caller returns at once.
 */
private class CreateRoomAction(
    private val coroutineScope: CoroutineScope,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val toolsViewModel: ToolsViewModel,
    private val collaborationManager: CollaborationManager,
    private val currentDocument: State<WhiteboardDocument?>,
    private val canvasViewModel: CanvasViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine. Repeated calls are not deduplicated.
        coroutineScope.launch {
            // Gets the current document as State, so the document is read when the coroutine runs,
            // not when the dialog was composed.
            createCollaborationRoom(
                whiteboardViewModel = whiteboardViewModel,
                toolsViewModel = toolsViewModel,
                collaborationManager = collaborationManager,
                currentDocument = currentDocument,
                canvasViewModel = canvasViewModel,
                context = context
            )
        }
    }
}

/**
 * Adapts invite submission to a (String) -> Unit callback. The code is joined in a launched
 * coroutine, so invoke never suspends.
 */
private class InviteSubmitAction(
    private val coroutineScope: CoroutineScope,
    private val whiteboardViewModel: WhiteboardViewModel,
    private val context: Context,
    private val canvasViewModel: CanvasViewModel,
    private val collaborationManager: CollaborationManager
) : (String) -> Unit {
    override fun invoke(inviteCode: String) {
        // The invite code is passed exactly as the dialog supplied it.
        coroutineScope.launch {
            joinInvite(
                inviteCode = inviteCode,
                whiteboardViewModel = whiteboardViewModel,
                context = context,
                canvasViewModel = canvasViewModel,
                collaborationManager = collaborationManager
            )
        }
    }
}
