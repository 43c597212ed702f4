/*
 * Draws a full-screen image editor for the editor state that ToolsViewModel exposes, and turns
 * taps and drags into crop, ratio crop, stretch, rotate and flip edits. ImageEditor keeps the
 * mode, crop rect, chosen ratio and menu flag as Compose state keyed on the editor id, and hands
 * these to helper functions that commit results through the view model. The preview scales the
 * image to fit the space it gets, then draws either a crop overlay or stretch handles on top. Crop
 * rects are in normalized image units from 0 to 1. Drag deltas arrive in pixels and are divided by
 * the preview size in pixels before pure geometry functions clamp and reshape the rect.
 */
@file:JvmName("ImageEditorKt")

package cn.ralbelio.whiteboard.ui.imageeditor

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Each entry pairs the label shown in the ratio menu with the output width divided by height, so
 * 4:5 is 0.8 and 9:16 is 0.5625. The chosen label also replaces the a:b text on the ratio button.
 */
private val ImageRatioOptions = listOf(
    ImageRatioOption("1:1", 1f),
    ImageRatioOption("5:4", 1.25f),
    ImageRatioOption("16:9", 16f / 9f),
    ImageRatioOption("4:5", 0.8f),
    ImageRatioOption("9:16", 0.5625f),
)

/**
 * Reads the active editor state from the view model and owns the local editing state. Crop and
 * ratio edits stay local until a commit helper sends them to the view model, while rotate and flip
 * go to the view model at once.
 */
@Composable
fun ImageEditor(
    toolsViewModel: ToolsViewModel,
    modifier: Modifier = Modifier,
) {
    // With no active editor nothing is drawn, and the state and launcher below are not set up.
    val editor = toolsViewModel.activeImageEditorState.collectAsState().value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The four states below are remembered with editor.id as the key. Opening a different editor
    // state therefore starts again in Crop mode with ImageCropRect.full, no ratio and the menu
    // closed.
    val mode =
        remember(editor.id) { mutableStateOf(ImageEditorMode.Crop as ImageEditorMode) }
    val cropRect =
        remember(editor.id) { mutableStateOf(ImageCropRect.full as ImageCropRect) }
    val ratioOption =
        remember(editor.id) { mutableStateOf<ImageRatioOption?>(null) }
    val ratioMenuExpanded =
        remember(editor.id) { mutableStateOf(false) }
    // A null uri, as when the picker is dismissed, ends the callback, so the current image and
    // local state stay as they are.
    val imEditImportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            val targetUri = uri ?: return@rememberLauncherForActivityResult
            // addImageFromUri is a suspend call, so the import runs in the composition's coroutine
            // scope, and the local reset only happens after it returns.
            scope.launch {
                importImage(
                    toolsViewModel = toolsViewModel,
                    context = context,
                    uri = targetUri,
                    mode = mode,
                    cropRect = cropRect,
                    ratioOption = ratioOption,
                    ratioMenuExpanded = ratioMenuExpanded
                )
            }
        }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.image_editor_title),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 16.dp)
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    IconButton(onClick = { imEditImportLauncher.launch("image/*") }) {
                        ComposableSingletonsImageEditorKt.lambda1()
                    }
                    Spacer(Modifier.width(18.dp))
                    // Commits with the current mode and crop through applyStageAndSwitch. The
                    // local mode, rect and ratio are left as they are, whatever the commit
                    // returns.
                    IconButton(onClick = {
                        scope.launch {
                            applyStageAndSwitch(
                                toolsViewModel = toolsViewModel,
                                context = context,
                                mode = mode,
                                cropRect = cropRect,
                            )
                        }
                    }) {
                        ComposableSingletonsImageEditorKt.lambda2()
                    }
                    Spacer(Modifier.width(4.dp))
                    // Runs the same commit as the previous button, with the same arguments.
                    IconButton(onClick = {
                        scope.launch {
                            applyStageAndSwitch(
                                toolsViewModel = toolsViewModel,
                                context = context,
                                mode = mode,
                                cropRect = cropRect,
                            )
                        }
                    }) {
                        ComposableSingletonsImageEditorKt.lambda3()
                    }
                    Spacer(Modifier.width(4.dp))
                    // Cancelling goes straight to the view model; no local state is reset here,
                    // because the remembered state is keyed on the editor id.
                    IconButton(onClick = {
                        toolsViewModel.cancelImageEditing()
                    }) {
                        ComposableSingletonsImageEditorKt.lambda4()
                    }
                }

            }
            // The preview's crop drags feed back through onCropRectChange, which stores the
            // normalized rect. A tap on the preview commits the current stage and stays in the
            // current mode.
            ImageEditorPreview(
                state = editor,
                mode = mode.value,
                rect = cropRect.value,
                option = ratioOption.value,
                onCropRectChange = { cropRect.value = it.normalized() },
                onDimensionsChange = { id, width, height ->
                    toolsViewModel.updateImageDimensions(id, width, height)
                },
                onApplyToStage = {
                    applyCurrentStageResult(
                        scope = scope,
                        mode = mode,
                        toolsViewModel = toolsViewModel,
                        context = context,
                        cropRect = cropRect,
                        ratioOption = ratioOption,
                        ratioMenuExpanded = ratioMenuExpanded,
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Choosing Crop from Stretch commits the stretched size first. From any other mode
                // it only switches the mode.
                ImageEditorOption(
                    icon = { ComposableSingletonsImageEditorKt.lambda5() },
                    label = stringResource(R.string.crop),
                    onClick = {
                        switchModePreservingStage(
                            ratioMenuExpanded = ratioMenuExpanded,
                            mode = mode,
                            scope = scope,
                            toolsViewModel = toolsViewModel,
                            context = context,
                            cropRect = cropRect,
                            ratioOption = ratioOption,
                            nextMode = ImageEditorMode.Crop
                        )
                    },
                    active = mode.value == ImageEditorMode.Crop
                )
                Box {
                    // The label shows the chosen ratio, or a:b when none is set, for example after
                    // a commit has cleared it.
                    ImageEditorOption(
                        icon = { ComposableSingletonsImageEditorKt.lambda6() },
                        label = ratioOption.value?.label ?: "a:b",
                        onClick = {
                            if (mode.value == ImageEditorMode.Stretch) {
                                // From Stretch, the stretched image is committed first. Only if
                                // that succeeds does the editor enter RatioCrop with the menu
                                // open, and the ratio and rect are reset.
                                applyCurrentStageResult(
                                    scope = scope,
                                    mode = mode,
                                    toolsViewModel = toolsViewModel,
                                    context = context,
                                    cropRect = cropRect,
                                    ratioOption = ratioOption,
                                    ratioMenuExpanded = ratioMenuExpanded,
                                    nextMode = ImageEditorMode.RatioCrop,
                                    openRatioMenu = true,
                                )
                            } else {
                                // Outside Stretch nothing needs committing, so the button enters
                                // RatioCrop and toggles the menu; pressing it again closes the
                                // menu.
                                mode.value = ImageEditorMode.RatioCrop
                                ratioMenuExpanded.value = !ratioMenuExpanded.value
                            }
                        },
                        active = mode.value == ImageEditorMode.RatioCrop
                    )
                    DropdownMenu(
                        expanded = ratioMenuExpanded.value,
                        onDismissRequest = { ratioMenuExpanded.value = false }
                    ) {
                        // Picking an option refits the current rect to that ratio around its
                        // center. For example, 1:1 on an image with aspect 2 turns the full rect
                        // into x 0.25, w 0.5, h 1.
                        ImageRatioOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    ratioOption.value = option
                                    ratioMenuExpanded.value = false
                                    mode.value = ImageEditorMode.RatioCrop
                                    cropRect.value = fitCropRectToOutputAspect(
                                        cropRect.value,
                                        option.value,
                                        editor.aspectRatio
                                    )
                                }
                            )
                        }

                    }
                }
                // Each press adds 90 degrees modulo 360, so 270 becomes 0.
                ImageEditorOption(
                    icon = { ComposableSingletonsImageEditorKt.lambda7() },
                    label = stringResource(R.string.rotate),
                    onClick = {
                        toolsViewModel.updateImageRotation(
                            editor.id,
                            (editor.rotation + 90) % 360
                        )
                    },
                    active = false
                )
                // Entering Stretch commits nothing. The crop rect stays in state but is hidden
                // while the stretch handles are shown.
                ImageEditorOption(
                    icon = { ComposableSingletonsImageEditorKt.lambda8() },
                    label = stringResource(R.string.stretch_image),
                    onClick = {
                        ratioMenuExpanded.value = false
                        mode.value = ImageEditorMode.Stretch
                    },
                    active = mode.value == ImageEditorMode.Stretch
                )
                // Flipping goes to the view model at once; the preview mirrors the image through a
                // negative horizontal scale.
                ImageEditorOption(
                    icon = { ComposableSingletonsImageEditorKt.lambda9() },
                    label = stringResource(R.string.flip),
                    onClick = {
                        toolsViewModel.toggleImageFlipX(editor.id)
                    },
                    active = false
                )

            }
        }
    }
}

/**
 * Adds the picked image through the view model, then puts the editor back in Crop mode with
 * ImageCropRect.full, no ratio and the menu closed. The reset waits until the suspend call
 * returns.
 */
private suspend fun importImage(
    toolsViewModel: ToolsViewModel,
    context: Context,
    uri: Uri,
    mode: MutableState<ImageEditorMode>,
    cropRect: MutableState<ImageCropRect>,
    ratioOption: MutableState<ImageRatioOption?>,
    ratioMenuExpanded: MutableState<Boolean>,
) {
    toolsViewModel.addImageFromUri(context, uri)
    cropRect.value = ImageCropRect.full
    ratioOption.value = null
    mode.value = ImageEditorMode.Crop
    ratioMenuExpanded.value = false
}

/**
 * Crops with the current rect unless the mode is Stretch. Unlike applyCurrentStageResult, it
 * ignores the value the view model returns and changes no local state.
 */
private suspend fun applyStageAndSwitch(
    toolsViewModel: ToolsViewModel,
    context: Context,
    mode: MutableState<ImageEditorMode>,
    cropRect: MutableState<ImageCropRect>,
) {
    toolsViewModel.applyActiveImageEditorResultToStage(
        context,
        mode.value != ImageEditorMode.Stretch,
        cropRect.value.x,
        cropRect.value.y,
        cropRect.value.w,
        cropRect.value.h,
    )
}

/**
 * The nextMode default is read when this function is called, not when the coroutine runs. A plain
 * tap therefore keeps the mode that was active at the moment of the tap.
 */
private fun applyCurrentStageResult(
    scope: CoroutineScope,
    mode: MutableState<ImageEditorMode>,
    toolsViewModel: ToolsViewModel,
    context: Context,
    cropRect: MutableState<ImageCropRect>,
    ratioOption: MutableState<ImageRatioOption?>,
    ratioMenuExpanded: MutableState<Boolean>,
    nextMode: ImageEditorMode = mode.value,
    openRatioMenu: Boolean = false,
) {
    // mode and cropRect are read inside the coroutine, so the values used are those current when
    // it starts.
    scope.launch {
        // Stretch mode writes the image as-is; every other mode applies the crop.
        val applied = toolsViewModel.applyActiveImageEditorResultToStage(
            context,
            mode.value != ImageEditorMode.Stretch,
            cropRect.value.x,
            cropRect.value.y,
            cropRect.value.w,
            cropRect.value.h,
        )
        // On a false result the mode, rect, ratio and menu stay as they were. On success the next
        // stage starts from ImageCropRect.full with no ratio, and the menu opens only if
        // openRatioMenu asked for it.
        if (applied) {
            mode.value = nextMode
            cropRect.value = ImageCropRect.full
            ratioOption.value = null
            ratioMenuExpanded.value = openRatioMenu
        }
    }
}

/**
 * Closes the ratio menu in every case before the mode changes.
 */
private fun switchModePreservingStage(
    ratioMenuExpanded: MutableState<Boolean>,
    mode: MutableState<ImageEditorMode>,
    scope: CoroutineScope,
    toolsViewModel: ToolsViewModel,
    context: Context,
    cropRect: MutableState<ImageCropRect>,
    ratioOption: MutableState<ImageRatioOption?>,
    nextMode: ImageEditorMode,
) {
    ratioMenuExpanded.value = false
    // Only leaving Stretch needs a commit, because stretched dimensions are sent as the handles
    // move while the crop is only applied on commit. The mode then changes only if that commit
    // succeeds.
    if (mode.value == ImageEditorMode.Stretch && nextMode != ImageEditorMode.Stretch) {
        applyCurrentStageResult(
            scope = scope,
            mode = mode,
            toolsViewModel = toolsViewModel,
            context = context,
            cropRect = cropRect,
            ratioOption = ratioOption,
            ratioMenuExpanded = ratioMenuExpanded,
            nextMode = nextMode,
        )
    } else {
        mode.value = nextMode
    }
}

/**
 * Scales the image to the available space and draws it with the rotation, flip and mode-dependent
 * content scale. It then adds the stretch handles or the crop overlay, sized to the same display
 * box.
 */
@Composable
private fun ImageEditorPreview(
    state: ImageEditorState,
    mode: ImageEditorMode,
    rect: ImageCropRect,
    option: ImageRatioOption?,
    onCropRectChange: (ImageCropRect) -> Unit,
    onDimensionsChange: (String, Float, Float) -> Unit,
    onApplyToStage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier
            .background(Color.White)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Width is floored at 1. A height that is not finite or not positive falls back to width
        // over aspect ratio, with the aspect floored at 0.01; for example, width 800 and aspect 2
        // gives 400.
        val imageWidth = state.width.coerceAtLeast(1f)
        val imageHeight = state.height.takeIf { it.isFinite() && it > 0f }
            ?: (imageWidth / state.aspectRatio.coerceAtLeast(0.01f))
        // These values are taken in dp, with 32 dp held back from each axis.
        val availableWidth = (maxWidth - 32.dp).value
        val availableHeight = (maxHeight - 32.dp).value
        // The smaller of the two axis scales wins, so the whole image fits. For example, an image
        // 1000 by 500 in 300 by 400 dp gives min(0.3, 0.8) = 0.3 and a display size of 300 by 150
        // dp. Each available size counts as at least 120 before dividing, and a scale that is not
        // finite or not positive becomes 1.
        val fitScale = minOf(
            availableWidth.coerceAtLeast(120f) / imageWidth,
            availableHeight.coerceAtLeast(120f) / imageHeight
        ).takeIf { it.isFinite() && it > 0f } ?: 1f
        // Display sizes are floored at 50 dp, so a very thin image can be drawn with a different
        // shape than its real one.
        val displayWidth = (imageWidth * fitScale).coerceAtLeast(50f)
        val displayHeight = (imageHeight * fitScale).coerceAtLeast(50f)
        val previewModifier = Modifier
            .width(displayWidth.dp)
            .height(displayHeight.dp)
            .pointerInput(state.id, mode, rect, option) {
                detectTapGestures { onApplyToStage() }
            }
            .graphicsLayer(rotationZ = state.rotation.toFloat())
        Box(
            modifier = previewModifier,
            contentAlignment = Alignment.Center

        ) {
            val context = LocalContext.current
            // In Stretch mode FillBounds fills the display box and shows the distortion, and the
            // thicker border marks that mode. Other modes use Fit.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(state.uri)
                    .allowHardware(false)
                    .crossfade(false)
                    .build(),
                contentDescription = stringResource(R.string.edit_image),
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = if (state.flipX) -1f else 1f
                    )
                    .border(
                        width = if (mode == ImageEditorMode.Stretch) 2.dp else 1.dp,
                        color = if (mode == ImageEditorMode.Stretch) Color(0xFF02BDF2) else Color(
                            0x33000000
                        )
                    ),
                contentScale = if (mode == ImageEditorMode.Stretch) ContentScale.FillBounds else ContentScale.Fit
            )
            if (mode == ImageEditorMode.Stretch) {
                // One handle is drawn for each ImageStretchHandle value, placed by that handle's
                // alignment.
                ImageStretchHandle.values().forEach { handle ->
                    ImageEditorStretchHandle(
                        scope = this,
                        handle = handle,
                        state = state,
                        fitScale = fitScale,
                        onDimensionsChange = onDimensionsChange,
                    )
                }
            } else {
                // A ratio is passed only in RatioCrop with a chosen option. Otherwise it is null
                // and resizing is free.
                ImageCropOverlay(
                    scope = this,
                    rect = rect,
                    ratio = if (mode == ImageEditorMode.RatioCrop && option != null) {
                        // The output ratio is turned into a ratio of normalized width to height,
                        // because the rect's units are fractions of the image's own width and
                        // height.
                        normalizedCropAspectForOutputRatio(
                            outputAspect = option.value,
                            imageAspect = state.aspectRatio
                        )
                    } else {
                        null
                    },
                    displayWidth = displayWidth,
                    displayHeight = displayHeight,
                    onCropRectChange = onCropRectChange
                )
            }
        }
    }
}

/**
 * Draws the crop frame over the preview and moves it on drag. It also draws a resize handle for
 * each ImageCropHandle value, and every change goes to onCropRectChange.
 */
@Composable
private fun ImageCropOverlay(
    scope: BoxScope,
    rect: ImageCropRect,
    ratio: Float?,
    displayWidth: Float,
    displayHeight: Float,
    onCropRectChange: (ImageCropRect) -> Unit,
) {
    val density = LocalDensity.current
    // Sizes are floored at 1 px so the divisions that turn drag pixels into fractions never divide
    // by zero.
    val widthPx = with(density) { displayWidth.dp.toPx() }.coerceAtLeast(1f)
    val heightPx = with(density) { displayHeight.dp.toPx() }.coerceAtLeast(1f)
    val normalized = rect.normalized()
    // The drag detectors below are not keyed on the rect, so they are not restarted while a drag
    // changes it. Each drag starts from the latest rect.
    val latestRect by rememberUpdatedState(normalized)
    // The frame is offset from the preview's top left corner, where the crop rect is measured.
    val overlayModifier = with(scope) { Modifier.align(Alignment.TopStart) }
        .offset {
            // The offset is in pixels, so the fractions are multiplied by the pixel size. The
            // width and height below use dp, so they use the dp display size.
            IntOffset(
                x = (normalized.x * widthPx).roundToInt(),
                y = (normalized.y * heightPx).roundToInt()
            )
        }
        .width((normalized.w * displayWidth).dp)
        .height((normalized.h * displayHeight).dp)
        .border(2.dp, Color(0xFF02BDF2))
        .testTag("image_crop_frame")
        .pointerInput(widthPx, heightPx, ratio) {
            // current holds the rect between drag events within one gesture. Each event moves it
            // and reports the result, so the whole gesture builds on one local value and does not
            // wait for recomposition.
            var current = latestRect
            detectDragGestures(
                onDragStart = { current = latestRect },
                onDrag = { change, drag ->
                    change.consume()
                    current = moveCropRect(
                        rect = current,
                        dx = drag.x / widthPx,
                        dy = drag.y / heightPx,
                    )
                    onCropRectChange(current)
                }
            )
        }
    Box(modifier = overlayModifier, contentAlignment = Alignment.TopStart) {
        // Each handle is aligned to its side or corner of the frame. Its 32 dp touch box is larger
        // than the 18 dp dot drawn inside it.
        ImageCropHandle.values().forEach { handle ->
            Box(
                modifier = Modifier
                    .align(handle.alignment)
                    // Handles sit 12px outside the frame on the sides they belong to.
                    .offset {
                        IntOffset(
                            if (handle.west) -12 else if (handle.east) 12 else 0,
                            if (handle.north) -12 else if (handle.south) 12 else 0
                        )
                    }
                    .size(32.dp)
                    .pointerInput(handle, widthPx, heightPx, ratio) {
                        var current = latestRect
                        detectDragGestures(
                            onDragStart = { current = latestRect },
                            onDrag = { change, drag ->
                                change.consume()
                                current = resizeCropRect(
                                    rect = current,
                                    handle = handle,
                                    dx = drag.x / widthPx,
                                    dy = drag.y / heightPx,
                                    ratio = ratio,
                                )
                                onCropRectChange(current)
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF02BDF2))
                        .border(2.dp, Color.White, RoundedCornerShape(50))
                )
            }
        }
    }
}

/**
 * Shifts the rect without resizing it and clamps it inside the image. For example, x 0.7 with w
 * 0.3 and dx 0.1 stays at 0.7, because the largest x allowed is 1 - w.
 */
private fun moveCropRect(rect: ImageCropRect, dx: Float, dy: Float): ImageCropRect {
    val normalized = rect.normalized()
    return ImageCropRect(
        x = (normalized.x + dx).coerceIn(0f, 1f - normalized.w),
        y = (normalized.y + dy).coerceIn(0f, 1f - normalized.h),
        w = normalized.w,
        h = normalized.h,
    )
}

/**
 * Divides the output aspect by the image aspect, so a rect with this normalized shape gives the
 * requested pixel shape. For example, 16:9 (1.778) on an image with aspect 2 gives 0.889. Values
 * that are not finite or not positive become 1, and the result is clamped to 0.05 through 20.
 */
private fun normalizedCropAspectForOutputRatio(
    outputAspect: Float,
    imageAspect: Float,
): Float {
    val safeOutputAspect = outputAspect
        .takeIf { it.isFinite() && it > 0f }
        ?: 1f
    val safeImageAspect = imageAspect
        .takeIf { it.isFinite() && it > 0f }
        ?: 1f
    return (safeOutputAspect / safeImageAspect).coerceIn(0.05f, 20f)
}

/**
 * Reshapes the rect to the normalized aspect for the output ratio, keeping its center and
 * shrinking only one side. It then moves the rect back inside the image if it now sticks out.
 */
private fun fitCropRectToOutputAspect(
    rect: ImageCropRect,
    outputAspect: Float,
    imageAspect: Float,
): ImageCropRect {
    val normalized = rect.normalized()
    val cropAspect = normalizedCropAspectForOutputRatio(
        outputAspect = outputAspect,
        imageAspect = imageAspect
    )
    val centerX = normalized.x + normalized.w / 2f
    val centerY = normalized.y + normalized.h / 2f
    var width = normalized.w
    var height = normalized.h
    // A rect wider than the target loses width and a taller one loses height. For example, the
    // full rect with target 0.5 gives w 0.5, h 1, and with target 2 it gives w 1, h 0.5. The
    // height is floored at 0.01 so the test never divides by zero.
    if (width / height.coerceAtLeast(0.01f) > cropAspect) {
        width = height * cropAspect
    } else {
        height = width / cropAspect
    }
    // These two checks cap the result at the image size and keep the target aspect while doing so.
    if (width > 1f) {
        width = 1f
        height = 1f / cropAspect
    }
    if (height > 1f) {
        height = 1f
        width = cropAspect
    }
    // The 0.05 floor can change the exact aspect for extreme ratios. The later coerceIn on x and y
    // keeps the rect inside the image after the center is restored.
    width = width.coerceIn(0.05f, 1f)
    height = height.coerceIn(0.05f, 1f)
    return ImageCropRect(
        x = (centerX - width / 2f).coerceIn(0f, 1f - width),
        y = (centerY - height / 2f).coerceIn(0f, 1f - height),
        w = width,
        h = height,
    ).normalized()
}

/**
 * Moves only the edges named by the handle's flags, unless a ratio is given. Each edge stays
 * inside 0 to 1 and at least 0.05 away from the opposite edge.
 */
private fun resizeCropRect(
    rect: ImageCropRect,
    handle: ImageCropHandle,
    dx: Float,
    dy: Float,
    ratio: Float?,
): ImageCropRect {
    if (ratio != null) return resizeCropRectWithRatio(rect, handle, dx, dy, ratio)
    val n = rect.normalized()
    var left = n.x
    var top = n.y
    var right = n.x + n.w
    var bottom = n.y + n.h
    // For example, with left 0.2 and right 0.7, an east drag of 0.4 stops right at 1, and a west
    // drag of 0.6 stops left at 0.65.
    if (handle.west) left = (left + dx).coerceIn(0f, right - 0.05f)
    if (handle.east) right = (right + dx).coerceIn(left + 0.05f, 1f)
    if (handle.north) top = (top + dy).coerceIn(0f, bottom - 0.05f)
    if (handle.south) bottom = (bottom + dy).coerceIn(top + 0.05f, 1f)
    return ImageCropRect(
        x = left,
        y = top,
        w = right - left,
        h = bottom - top
    ).normalized()
}

// Resizes from the corner opposite the dragged handle while keeping the given aspect ratio.
private fun resizeCropRectWithRatio(
    rect: ImageCropRect,
    handle: ImageCropHandle,
    dx: Float,
    dy: Float,
    ratio: Float,
): ImageCropRect {
    // The aspect is clamped to the same 0.05 through 20 range that
    // normalizedCropAspectForOutputRatio produces.
    val n = rect.normalized()
    val aspect = ratio.coerceIn(0.05f, 20f)
    // The anchor is the edge opposite each dragged side. On an axis with no dragged side, the rect
    // is instead centered on its old center.
    val anchorX = if (handle.west) n.x + n.w else n.x
    val anchorY = if (handle.north) n.y + n.h else n.y
    val centerX = n.x + n.w / 2f
    val centerY = n.y + n.h / 2f
    val deltaWidth =
        if (handle.west) -dx else if (handle.east) dx else 0f
    val deltaHeight =
        if (handle.north) -dy else if (handle.south) dy else 0f
    // On a corner handle, whichever axis moved further, in width units, sets the new width. For
    // example, with aspect 1, dx 0.1 and dy 0.05 give a width change of 0.1.
    val rawWidth =
        if (abs(deltaWidth) >= abs(deltaHeight * aspect)) deltaWidth else deltaHeight * aspect
    // A north or south handle turns the vertical change into width through the aspect. The height
    // is then always derived from the width, so the ratio holds.
    val widthBase = if (handle.west || handle.east) n.w + rawWidth else n.w + deltaHeight * aspect
    val heightBase = widthBase.coerceAtLeast(0.05f) / aspect
    val minWidth = widthBase.coerceAtLeast(0.05f)
    val minHeight = heightBase.coerceAtLeast(0.05f)
    // The room from the anchor to the image edge, or twice the distance from the center to the
    // nearer edge on an undragged axis, caps the scale. Because the scale is capped at 1, it can
    // only shrink the rect. For example, an east drag from anchor 0.2 with width 0.9 has room 0.8,
    // so the scale is about 0.889.
    val maxScaleFromAnchor = minOf(
        1f,
        minOf(
            when {
                handle.west -> anchorX
                handle.east -> 1f - anchorX
                else -> 2f * minOf(centerX, 1f - centerX)
            }.coerceAtLeast(0.05f) / minWidth,
            when {
                handle.north -> anchorY
                handle.south -> 1f - anchorY
                else -> 2f * minOf(centerY, 1f - centerY)
            }.coerceAtLeast(0.05f) / minHeight
        )
    )
    // The 0.05 floors can break the exact ratio for very small rects.
    val width = maxOf(0.05f, minWidth * maxScaleFromAnchor)
    val height = maxOf(0.05f, minHeight * maxScaleFromAnchor)
    // For example, an east drag on the rect x 0.2, y 0.2, size 0.4 by 0.4, with aspect 1 and dx
    // 0.1, gives size 0.5, left 0.2 and top 0.15, so it grows evenly up and down about centerY
    // 0.4.
    val left = when {
        handle.west -> anchorX - width
        handle.east -> anchorX
        else -> centerX - width / 2f
    }
    val top = when {
        handle.north -> anchorY - height
        handle.south -> anchorY
        else -> centerY - height / 2f
    }
    return ImageCropRect(
        x = left,
        y = top,
        w = width,
        h = height
    ).normalized()
}


/**
 * Drags one stretch handle and reports new image dimensions in image units. The handle's flags
 * decide which sides grow and which shrink.
 */
@Composable
private fun ImageEditorStretchHandle(
    scope: BoxScope,
    handle: ImageStretchHandle,
    state: ImageEditorState,
    fitScale: Float,
    onDimensionsChange: (String, Float, Float) -> Unit,
) {
    // The detector is keyed only on id and handle. These updated states let a running gesture read
    // the latest editor size and scale without restarting.
    val latestState by rememberUpdatedState(state)
    val latestFitScale by rememberUpdatedState(fitScale)
    val density = LocalDensity.current
    val modifier = with(scope) { Modifier.align(handle.alignment) }
        .offset {
            IntOffset(
                if (handle.west) -12 else if (handle.east) 12 else 0,
                if (handle.north) -12 else if (handle.south) 12 else 0
            )
        }
        .size(32.dp)
        .pointerInput(state.id, handle) {
            // Width and height are taken from the editor state at each drag start, with height
            // falling back to width over aspect. Later events add to them, so the reported size
            // builds on the starting size.
            var width = 0f
            var height = 0f
            // For example, with density 2 and fitScale 0.5, a 20 px drag east is 10 dp and adds 20
            // to the width. A west drag to the left also grows the width, because west subtracts
            // the delta.
            detectDragGestures(
                onDragStart = {
                    val s = latestState
                    width = s.width
                    height = s.height.takeIf { it.isFinite() && it > 0f }
                        ?: (s.width / s.aspectRatio.coerceAtLeast(0.01f))
                },
                onDrag = { change, drag ->
                    change.consume()
                    // Drag is in pixels; the preview is laid out in dp scaled by fitScale.
                    val outputScale = latestFitScale.takeIf { it > 0f } ?: 1f
                    val dx = with(density) { drag.x.toDp().value } / outputScale
                    val dy = with(density) { drag.y.toDp().value } / outputScale
                    if (handle.east) width += dx
                    if (handle.west) width -= dx
                    if (handle.south) height += dy
                    if (handle.north) height -= dy
                    onDimensionsChange(latestState.id, width, height)
                }
            )
        }
    // The visible dot matches the crop handles, inside the larger 32 dp touch area.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFF02BDF2))
                .border(2.dp, Color.White, RoundedCornerShape(50))
        )
    }
}


/**
 * Shows an icon button above its label. When active, the icon gets a green tint and a light round
 * background; otherwise it is dark gray.
 */
@Composable
private fun ImageEditorOption(
    icon: @Composable () -> Unit,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = onClick) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (active) Color(0x142E7D32) else Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                // The icon content reads LocalContentColor, so providing the color here tints
                // whatever icon is passed in.
                CompositionLocalProvider(
                    LocalContentColor provides if (active) Color(0xFF2E7D32) else Color.DarkGray
                ) {
                    icon()
                }
            }
        }
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
