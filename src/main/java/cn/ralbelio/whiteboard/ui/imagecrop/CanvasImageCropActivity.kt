/*
 * Hosts the crop screen in an Activity. onCreate reads the input image, an optional background
 * target and an optional previous background URI from the launching intent, and
 * CanvasImageCropScreen handles the rest in Compose. The screen decodes the chosen source off the
 * main thread and keeps the crop rectangle in decoded-bitmap pixels. CropWorkspace maps that
 * rectangle to screen space for drawing and dragging. Confirm hands the bitmap and the crop to
 * ExportRequestHandler, and the ImageEditResult it reports is packed into the result intent.
 * Export instead goes through CustomExportDialog to the gallery or to a CreateDocument file
 * picker.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.rentania.androidimageeditkit.ExportRequestHandler
import org.rentania.androidimageeditkit.ImageEditResult

/**
 * 图片裁剪页：裁剪新选的图片或当前页背景（拖动手柄、固定比例），确认后把结果作为 Activity 结果返回；
 * 也可按自定义尺寸导出到相册或文件。
 *
 * 结果 Intent：data 为裁剪后的 PNG，[EXTRA_REPLACE_BACKGROUND] 表示是否替换背景，
 * 替换背景时带有 [BackgroundCropTarget.putInto] 写入的目标（用 [BackgroundCropTarget.from] 读取）。
 */
class CanvasImageCropActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URI there is nothing to crop. The activity closes without setting a result,
        // which leaves the caller with RESULT_CANCELED.
        val inputUri = intent.data ?: run {
            finish()
            return
        }
        // Null when no target was written into the intent. In that case EXTRA_REPLACE_BACKGROUND
        // in the result is always false.
        val target = BackgroundCropTarget.from(intent)
        // API 33 added the class-typed getParcelableExtra; older releases need the deprecated
        // untyped form.
        val previousInputUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_PREVIOUS_INPUT, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(EXTRA_PREVIOUS_INPUT)
        }
        setContent {
            MaterialTheme {
                // onCancel reports RESULT_CANCELED. onConfirm builds a fresh result intent with
                // the result URI and a read grant, plus the replace flag. It also copies the
                // target back in, so the caller can tell which page background is meant.
                CanvasImageCropScreen(
                    inputUri = inputUri,
                    previousInputUri = previousInputUri,
                    onCancel = {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    },
                    onConfirm = { result, croppedBackground ->
                        val data = Intent()
                            .setData(result.uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(EXTRA_REPLACE_BACKGROUND, target != null && croppedBackground)
                        target?.putInto(data)
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    }
                )
            }
        }
    }

    companion object {
        /** 结果中的布尔值：裁剪结果是否替换 [BackgroundCropTarget] 指向的页面背景。 */
        const val EXTRA_REPLACE_BACKGROUND = "whiteboard.crop.replace_background"
        /**
         * Private, because only createIntent writes it and only onCreate reads it.
         */
        private const val EXTRA_PREVIOUS_INPUT = "whiteboard.crop.previous_input"

        /**
         * @param inputUri 要裁剪的图片
         * @param target 要替换的页面背景；为 null 时结果作为浮空图层使用
         * @param previousInputUri 当前背景图片，可在页内切换为裁剪它
         */
        fun createIntent(
            context: Context,
            inputUri: Uri,
            target: BackgroundCropTarget? = null,
            previousInputUri: Uri? = null,
        ): Intent {
            // The read grant applies to this intent's data URI, the image to crop.
            val intent = Intent(context, CanvasImageCropActivity::class.java)
                .setData(inputUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            target?.putInto(intent)
            // Added only when given; without it, the screen hides the background toggle.
            previousInputUri?.let { intent.putExtra(EXTRA_PREVIOUS_INPUT, it) }
            return intent
        }
    }
}

/**
 * Owns all crop-screen state. A LaunchedEffect decodes the current source and resets the crop. The
 * toolbar switches the source, opens custom export or confirms. The workspace edits cropRect
 * through its callback, and the ratio row refits it. Every crop coordinate here is in pixels of
 * the decoded bitmap, not of the screen.
 */
@Composable
private fun CanvasImageCropScreen(
    inputUri: Uri,
    previousInputUri: Uri?,
    onCancel: () -> Unit,
    onConfirm: (ImageEditResult, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // true: 裁剪当前背景（previousInputUri）；false：裁剪新图片。
    val editingBackground = remember { EditingBackgroundFactory() }
    // 每次换图递增，用来重置裁剪框。
    val inputRevision = remember { InputRevisionFactory() }
    // Becomes null when a decode fails; otherwise it holds the last decoded image.
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val loadFailed = remember { mutableStateOf(false) }
    // Empty until the first decode succeeds.
    val cropRect = remember { mutableStateOf(RectF()) }
    val aspectRatio = remember { mutableStateOf(AspectRatioOption.FREE) }
    // While true, the export and confirm buttons are disabled and a spinner overlays the
    // workspace.
    val isExporting = remember { mutableStateOf(false) }
    // Replaced with the crop's own size before each confirm.
    val exportSettings = remember { mutableStateOf(ExportSettings(1, 1)) }
    // Holds a bitmap between launching the file picker and getting its result. The launcher
    // callback takes it and clears it.
    val pendingFileBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showCustomExportDialog = remember { mutableStateOf(false) }
    // Seeds for the custom export dialog's width and height fields. They are passed to
    // CustomExportPrefill together with the dialog flag.
    val customExportDefaultWidth = remember { mutableIntStateOf(1) }
    val customExportDefaultHeight = remember { mutableIntStateOf(1) }

    // The previous background is cropped only when the toggle is on and such a URI was supplied;
    // otherwise the newly picked image is.
    val sourceUri = if (editingBackground.value && previousInputUri != null) previousInputUri else inputUri
    // Restarts whenever the source changes or inputRevision is bumped, which cancels any decode
    // still running.
    LaunchedEffect(sourceUri, inputRevision.intValue) {
        loadFailed.value = false
        // Decoding runs on the IO dispatcher so large images do not block the UI thread.
        val loaded = withContext(Dispatchers.IO) { decodeCropInput(context, sourceUri) }
        bitmap.value = loaded
        // A failed decode sets the failure flag. The old image is not kept, because bitmap was
        // just set to null.
        loadFailed.value = loaded == null
        if (loaded != null) {
            // The old rectangle's coordinates belong to the previous image. So the crop is reset
            // to the largest centred box of the current ratio, and any earlier drag is discarded.
            cropRect.value = fitCropRect(loaded.width, loaded.height, aspectRatio.value.ratio)
        }
    }

    // Asks the system for a new PNG document to write the export into.
    val exportToFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        val pending = pendingFileBitmap.value
        // Cleared before the check, so a cancelled picker (null uri) does not leave a stale bitmap
        // behind.
        pendingFileBitmap.value = null
        if (uri != null && pending != null) {
            isExporting.value = true
            // The flag is raised before launching, so the buttons disable at once.
            // completeFileExport receives the same state along with the bitmap and the chosen URI.
            coroutineScope.launch { completeFileExport(context, pending, uri, isExporting) }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF202020))
            .testTag("image_crop_screen")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            IconButton(onClick = onCancel, modifier = Modifier.testTag("image_crop_cancel")) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel), tint = Color.White)
            }
            Text(
                text = stringResource(R.string.crop),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            // The Background chip exists only when a previous background URI was supplied.
            if (previousInputUri != null) {
                // Bumping inputRevision as well as flipping the toggle forces a reload even when
                // both URIs are equal, so every switch resets the crop.
                FilterChip(
                    selected = editingBackground.value,
                    onClick = {
                        editingBackground.value = !editingBackground.value
                        inputRevision.intValue++
                    },
                    label = { Text(stringResource(R.string.background)) },
                    leadingIcon = { Icon(Icons.Filled.Wallpaper, contentDescription = null) },
                    modifier = Modifier.testTag("image_crop_edit_background")
                )
            }
            // Enabled only once a bitmap is loaded and while no export runs. CustomExportPrefill
            // is built from the seed states and the dialog flag, then called with the bitmap and
            // the current crop.
            IconButton(
                onClick = {
                    bitmap.value?.let { current ->
                        CustomExportPrefill(
                            customExportDefaultWidth,
                            customExportDefaultHeight,
                            showCustomExportDialog
                        )(current, cropRect.value)
                    }
                },
                enabled = bitmap.value != null && !isExporting.value,
                modifier = Modifier.testTag("image_crop_export")
            ) {
                Icon(Icons.Filled.SaveAlt, contentDescription = stringResource(R.string.export), tint = Color.White)
            }
            // The crop size is truncated to whole pixels with a floor of 1, so a 1200.7×800.2 rect
            // gives 1200×800 and a 0.4-wide rect gives width 1. croppedBackground is true only
            // when the background toggle is on and a previous URI exists; onCreate also requires a
            // target before reporting replacement. ExportRequestHandler gets a copy of the rect,
            // not the state's instance.
            IconButton(
                onClick = {
                    val current = bitmap.value ?: return@IconButton
                    val rect = cropRect.value
                    // Confirm returns the crop at its own pixel size.
                    exportSettings.value = ExportSettings(
                        widthPx = rect.width().toInt().coerceAtLeast(1),
                        heightPx = rect.height().toInt().coerceAtLeast(1),
                    )
                    val croppedBackground = editingBackground.value && previousInputUri != null
                    ExportRequestHandler(coroutineScope, isExporting, context, { onConfirm(it, croppedBackground) }, exportSettings)(current, RectF(rect))
                },
                enabled = bitmap.value != null && !isExporting.value,
                modifier = Modifier.testTag("image_crop_confirm")
            ) {
                Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.confirm), tint = Color.White)
            }
        }

        // Shows the workspace once a bitmap exists, the failure text after a failed decode, and a
        // spinner while a decode is pending.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            val current = bitmap.value
            when {
                current != null -> CropWorkspace(
                    bitmap = current,
                    cropRect = cropRect.value,
                    aspectRatio = aspectRatio.value.ratio,
                    onCropRectChange = { cropRect.value = it }
                )
                loadFailed.value -> Text(stringResource(R.string.failed_to_load_image), color = Color.White)
                else -> CircularProgressIndicator()
            }
            // The export spinner is drawn on top of whatever the box already shows.
            if (isExporting.value) {
                CircularProgressIndicator()
            }
        }

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Choosing a ratio refits the crop to the largest centred box of that ratio and drops
            // any manual adjustment. Before a bitmap loads only the choice is stored, and the next
            // decode applies it.
            items(AspectRatioOption.entries) { option ->
                FilterChip(
                    selected = aspectRatio.value == option,
                    onClick = {
                        aspectRatio.value = option
                        bitmap.value?.let { cropRect.value = fitCropRect(it.width, it.height, option.ratio) }
                    },
                    label = { Text(option.label) },
                    modifier = Modifier.testTag("image_crop_ratio_${option.name}")
                )
            }
        }
    }

    // Shown only while a bitmap is loaded.
    if (showCustomExportDialog.value) {
        val current = bitmap.value
        if (current != null) {
            // On confirm the dialog is hidden first. ExportCropAction then gets the chosen
            // settings and destination, the file launcher and the pending-bitmap state, and is
            // called with the bitmap and a copy of the crop.
            CustomExportDialog(
                defaultWidthPx = customExportDefaultWidth.intValue,
                defaultHeightPx = customExportDefaultHeight.intValue,
                onDismiss = { showCustomExportDialog.value = false },
                onConfirmExport = { settings, destination ->
                    showCustomExportDialog.value = false
                    ExportCropAction(
                        coroutineScope,
                        isExporting,
                        context,
                        destination,
                        exportToFileLauncher,
                        settings,
                        pendingFileBitmap
                    )(current, RectF(cropRect.value))
                }
            )
        }
    }
}

/**
 * Draws the bitmap fitted into the padded area, dims the area outside the crop and draws the
 * border and handles. It also turns drag gestures into new crop rectangles. RenderInfo holds the
 * on-screen image rect and the scale, and both the drawing code and the gesture handlers convert
 * through it.
 */
@Composable
private fun CropWorkspace(
    bitmap: Bitmap,
    cropRect: RectF,
    aspectRatio: Float?,
    onCropRectChange: (RectF) -> Unit,
) {
    // Recreated only when the bitmap instance changes.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    // Touch tolerance for grabbing a handle, converted to pixels for this density and passed to
    // the drag-start handler.
    val touchRadiusPx = with(LocalDensity.current) { 28.dp.toPx() }
    // The gesture block is keyed only on bitmap, renderInfo and aspectRatio, so a crop change does
    // not restart it. These holders let the running handlers read the latest rect and callback.
    val latestCropRectState = rememberUpdatedState(cropRect)
    val latestOnCropRectChange = rememberUpdatedState(onCropRectChange)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // The fit scale is the smaller of the two axis ratios, so the whole image fits and is
        // centred. For example, a 1000×800 px area and a 2000×1000 bitmap give scale min(0.5, 0.8)
        // = 0.5, a drawn size of 1000×500, left 0 and top 150. Images smaller than the area are
        // scaled up the same way.
        val renderInfo = remember(bitmap, widthPx, heightPx) {
            val scale = minOf(widthPx / bitmap.width, heightPx / bitmap.height)
            val drawnWidth = bitmap.width * scale
            val drawnHeight = bitmap.height * scale
            val left = (widthPx - drawnWidth) / 2f
            val top = (heightPx - drawnHeight) / 2f
            RenderInfo(RectF(left, top, left + drawnWidth, top + drawnHeight), scale)
        }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag("image_crop_workspace")
                .pointerInput(bitmap, renderInfo, aspectRatio) {
                    // Mutable holders shared by the start, drag, end and cancel handlers. Each
                    // restart of the block creates fresh ones, starting with no active handle and
                    // no drag rect.
                    val activeHandle = Ref.ObjectRef<DragHandle>().apply { element = DragHandle.NONE }
                    val dragRect = Ref.ObjectRef<RectF?>()
                    detectDragGestures(
                        onDragStart = CropWorkspaceDragStart(dragRect, latestCropRectState, renderInfo, activeHandle, touchRadiusPx),
                        onDragEnd = ResetActiveHandleOnDragEnd(activeHandle),
                        onDragCancel = ResetActiveHandleOnDragCancel(activeHandle),
                        onDrag = CropDragChange(activeHandle, dragRect, renderInfo, bitmap, aspectRatio) {
                            // Calls through the updated-state holder, so the newest callback is
                            // used even though this lambda was captured when the block started.
                            latestOnCropRectChange.value(it)
                        }
                    )
                }
        ) {
            // The image offset and size are truncated to whole pixels.
            val imageRect = renderInfo.imageRectOnScreen
            drawImage(
                image = imageBitmap,
                dstOffset = IntOffset(imageRect.left.toInt(), imageRect.top.toInt()),
                dstSize = IntSize(imageRect.width().toInt(), imageRect.height().toInt())
            )
            // Converts the crop from bitmap pixels to screen pixels with the same RenderInfo the
            // gesture handlers use.
            val screenRect = bitmapToScreen(cropRect, renderInfo)
            // Dim everything outside the crop.
            clipRect(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom, ClipOp.Difference) {
                // Under ClipOp.Difference, the dim covers only the part of the image outside the
                // crop; the letterbox area around the image stays undimmed.
                drawRect(
                    color = Color(0x99000000),
                    topLeft = Offset(imageRect.left, imageRect.top),
                    size = Size(imageRect.width(), imageRect.height())
                )
            }
            drawRect(
                color = Color.White,
                topLeft = Offset(screenRect.left, screenRect.top),
                size = Size(screenRect.width(), screenRect.height()),
                style = Stroke(width = 2.dp.toPx())
            )
            // Eight handles are drawn: the four corners and the four edge midpoints of the crop.
            val handleRadius = 7.dp.toPx()
            listOf(
                Offset(screenRect.left, screenRect.top),
                Offset(screenRect.centerX(), screenRect.top),
                Offset(screenRect.right, screenRect.top),
                Offset(screenRect.left, screenRect.centerY()),
                Offset(screenRect.right, screenRect.centerY()),
                Offset(screenRect.left, screenRect.bottom),
                Offset(screenRect.centerX(), screenRect.bottom),
                Offset(screenRect.right, screenRect.bottom),
            ).forEach { point ->
                drawCircle(color = Color(0xFF02BDF2), radius = handleRadius, center = point)
                // Each handle is a filled blue disc with a white outline drawn over it.
                drawCircle(color = Color.White, radius = handleRadius, center = point, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}

/**
 * Collects an output width and height, one alignment cell and a destination. On confirm it hands
 * these states and the defaults to ExportSettingsConfirm together with onConfirmExport.
 */
@Composable
private fun CustomExportDialog(
    defaultWidthPx: Int,
    defaultHeightPx: Int,
    onDismiss: () -> Unit,
    onConfirmExport: (ExportSettings, ExportDestination) -> Unit,
) {
    // The fields start from the defaults only once; remember has no key, so later default changes
    // do not reach an open dialog.
    val widthText = remember { mutableStateOf(defaultWidthPx.toString()) }
    val heightText = remember { mutableStateOf(defaultHeightPx.toString()) }
    val horizontalAlignment = remember { mutableStateOf(HorizontalAlignment.CENTER) }
    val verticalAlignment = remember { mutableStateOf(VerticalAlignment.CENTER) }
    val exportDestination = remember { mutableStateOf(ExportDestination.GALLERY) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.export)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Width edits pass through WidthInputFilter with the width state. The number
                    // keyboard type only chooses the soft keyboard and does not restrict what can
                    // be entered.
                    OutlinedTextField(
                        value = widthText.value,
                        onValueChange = WidthInputFilter(widthText),
                        label = { Text("W (px)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("image_crop_export_width")
                    )
                    OutlinedTextField(
                        value = heightText.value,
                        onValueChange = HeightInputFilter(heightText),
                        label = { Text("H (px)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("image_crop_export_height")
                    )
                }
                // 3×3 alignment grid: row = vertical, column = horizontal.
                VerticalAlignment.entries.forEach { vertical ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A cell is highlighted only when both its horizontal and its vertical
                        // value match the current choices. A tap passes both values to
                        // AlignmentSelection.
                        HorizontalAlignment.entries.forEach { horizontal ->
                            val selected = horizontalAlignment.value == horizontal && verticalAlignment.value == vertical
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .background(if (selected) Color(0xFF02BDF2) else Color(0x22000000))
                                    .clickable { AlignmentSelection(horizontalAlignment, verticalAlignment)(horizontal, vertical) }
                                    .testTag("image_crop_align_${horizontal.name}_${vertical.name}")
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both radio buttons read one exportDestination state, so at most one is
                    // selected; the gallery starts selected.
                    RadioButton(
                        selected = exportDestination.value == ExportDestination.GALLERY,
                        onClick = GalleryDestinationSelection(exportDestination)
                    )
                    Text(stringResource(R.string.save_as_image_to_album))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = exportDestination.value == ExportDestination.FILE,
                        onClick = FileDestinationSelection(exportDestination)
                    )
                    Text(stringResource(R.string.export_file))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = ExportSettingsConfirm(
                    defaultWidthPx,
                    defaultHeightPx,
                    onConfirmExport,
                    widthText,
                    heightText,
                    horizontalAlignment,
                    verticalAlignment,
                    exportDestination
                ),
                modifier = Modifier.testTag("image_crop_export_confirm")
            ) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}

/**
 * 在图片内放一个最大、居中、符合比例的裁剪框；ratio 为 null 时为整张图。
 */
private fun fitCropRect(imageWidth: Int, imageHeight: Int, ratio: Float?): RectF {
    val w = imageWidth.toFloat()
    val h = imageHeight.toFloat()
    if (ratio == null) return RectF(0f, 0f, w, h)
    // ratio is width over height, and the width is capped by both the image width and the width
    // the full height allows. Example: a 4000×3000 image with ratio 1 gives width min(4000, 3000)
    // = 3000, height 3000, left 500, top 0. With ratio 2 it gives width 4000, height 2000, left 0,
    // top 500.
    val width = minOf(w, h * ratio)
    val height = width / ratio
    val left = (w - width) / 2f
    val top = (h - height) / 2f
    return RectF(left, top, left + width, top + height)
}

/**
 * 读入要裁剪的图片，最长边不超过 4096 像素；读不到时为 null。
 */
private fun decodeCropInput(context: Context, uri: Uri): Bitmap? {
    return try {
        // The first pass reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A missing stream or an unreadable image leaves no positive size, so null is returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // Doubles the sample size until the longest side, integer-divided by it, is at most 4096.
        // Example: 10000×6000 gives 10000, then 5000, then 2500, so sampleSize is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 4096) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The second pass decodes at that sample size; a null stream here also yields null.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    } catch (error: Exception) {
        // Any exception while opening or decoding counts as a failed load.
        null
    }
}
