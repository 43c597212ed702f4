/*
 * Runs a full-screen camera session that collects a batch of page photos and returns their Uris.
 * The camera permission flag decides whether the TextureView preview and the camera setup exist at
 * all. A LaunchedEffect connects Preview to that view and binds Preview and ImageCapture to the
 * lifecycle owner, and DisposableEffects release the executor and the provider binding. Each
 * shutter press writes a JPEG on a single background executor, and ScanImageSaveCallback receives
 * the Uri list, busy flag, error state and a main-thread Handler. The thumbnail row and the
 * delete-last and done buttons all read the same capturedUris list, so they recompose together as
 * it changes.
 */
package cn.ralbelio.whiteboard.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.ralbelio.whiteboard.R
import java.io.File
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

// Button and icon contents shared by the batch scanner screen.
private val lambda1: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.request_permissions),
    )
}

private val lambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.close),
    )
}

/**
 * The white tint keeps the icon visible over the black screen background, and the close string
 * also serves as its accessibility label.
 */
private val lambda3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(R.string.close),
        tint = Color.White,
    )
}

private val lambda4: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = stringResource(R.string.scanner_done),
    )
}

private val lambda5: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = stringResource(R.string.scanner_delete_last),
    )
}

private val lambda6: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.CameraAlt,
        contentDescription = stringResource(R.string.scanner_capture),
        modifier = Modifier.size(34.dp),
    )
}

/**
 * 批量扫描背景：相机预览与拍照，拍下的页以缩略图排列，可删除最后一张；完成时把全部图片 Uri 交给 onDone。
 * 照片写入 cacheDir/scanner/（file:// Uri）。
 */
@Composable
fun BatchBackgroundScanner(
    onDismiss: () -> Unit,
    onDone: (List<Uri>) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A snapshot-state list kept in capture order, so the LazyRow and the enabled flags of the
    // delete and done buttons recompose when it changes. Delete-last removes from its end.
    val capturedUris = remember { mutableStateListOf<Uri>() }
    // Blocks overlapping captures: the shutter sets it before takePicture, and the shutter and
    // done buttons stay disabled while it is true.
    val isCapturing = remember { mutableStateOf(false) }
    // Null means no message. The shutter clears it before each attempt, and binding or capture
    // failures fill it.
    val captureError = remember { mutableStateOf<String?>(null) }
    // The initial value reads the current grant synchronously, so an earlier grant shows the
    // preview on first composition without a request.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The result overwrites the flag, so a denial keeps the permission prompt on screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission.value = granted
    }
    // The same instance is bound in the LaunchedEffect and used by the shutter, so binding has to
    // complete before a capture can reach the camera.
    val imageCapture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
    }
    val preview = remember { Preview.Builder().build() }
    // This is a plain mutable holder, not Compose state. The AndroidView factory writes the view
    // and the surface provider reads it, and the assignment does not trigger recomposition.
    val textureView = remember { Ref.ObjectRef<TextureView?>() }
    // A single thread delivers capture callbacks one at a time, off the main thread, and remember
    // keeps one executor for the composable's lifetime.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Handed to the save callback, because takePicture delivers its results on cameraExecutor
    // rather than on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // The key never changes, so disposal runs only when the composable leaves composition.
    DisposableEffect(cameraExecutor) {
        ExecutorShutdownDisposable(cameraExecutor)
    }

    // Camera setup enters composition only while permission is held, so a grant flips the flag and
    // starts the LaunchedEffect below.
    if (hasCameraPermission.value) {
        // Remembered inside this branch, so losing the permission discards the holder along with
        // the effects.
        val cameraProvider = remember { Ref.ObjectRef<ProcessCameraProvider?>() }
        // Keyed on the lifecycle owner, so a new owner reruns the whole setup.
        LaunchedEffect(lifecycleOwner) {
            // The preview goes to the TextureView once its SurfaceTexture is ready.
            preview.setSurfaceProvider(ContextCompat.getMainExecutor(context)) { request ->
                val view = textureView.element
                // If the AndroidView factory has not stored a view yet, this request is declined
                // and gets no preview surface.
                if (view == null) {
                    request.willNotProvideSurface()
                    return@setSurfaceProvider
                }
                // Sizing the buffer to the requested resolution keeps frames at the camera's size
                // instead of the view's default. The Surface is released once CameraX reports it
                // is finished with it.
                val provide = { texture: SurfaceTexture ->
                    texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
                    val surface = Surface(texture)
                    request.provideSurface(surface, ContextCompat.getMainExecutor(context)) { surface.release() }
                }
                // An attached view may already have its texture. Otherwise the listener supplies
                // the surface when the texture appears.
                val available = view.surfaceTexture
                if (available != null) {
                    provide(available)
                } else {
                    view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                            provide(texture)
                        }

                        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

                        // Returning true lets TextureView release the SurfaceTexture itself on
                        // destruction.
                        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

                        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                    }
                }
            }
            try {
                // Suspends until the provider is ready, then stores it so the unbind disposable
                // can reach it.
                val provider = ProcessCameraProvider.awaitInstance(context)
                cameraProvider.element = provider
                // unbindAll clears every use case bound through this provider, so a rerun with a
                // new owner does not leave a second binding.
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
            } catch (error: Exception) {
                // Falls back to the localized failure text when the exception has no message, and
                // the text then appears in the bottom panel.
                captureError.value = error.message ?: context.getString(R.string.scanner_capture_failed)
            }
        }
        // Passing the holder rather than its value lets disposal see a provider that the coroutine
        // assigned after this effect started.
        DisposableEffect(lifecycleOwner) {
            CameraProviderUnbindDisposable(cameraProvider)
        }
    }

    // Children draw in order, so the close button and bottom panel sit over the full-screen
    // preview.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("batch_background_scanner")
    ) {
        if (hasCameraPermission.value) {
            // The factory runs once per view and publishes the view to the surface provider
            // through the holder.
            AndroidView(
                factory = { viewContext -> TextureView(viewContext).also { textureView.element = it } },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Without permission, this column offers a permission request or a dismissal in place
            // of the preview.
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(text = stringResource(R.string.permission_denied_camera), color = Color.White)
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    content = lambda1
                )
                OutlinedButton(onClick = onDismiss, content = lambda2)
            }
        }

        // Shown in both permission states, so the screen can always be dismissed.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .testTag("scanner_close"),
            content = lambda3
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            captureError.value?.let { message ->
                Text(text = message, color = Color.White)
            }
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .testTag("scanner_thumbnails"),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A snapshot copy makes the key, content type and content lambdas index one fixed
                // list, even if capturedUris changes during layout.
                val items = capturedUris.toList()
                // Keys join index and Uri, for example index 1 with Uri u gives "1:u", which stays
                // unique even if the same Uri appears twice.
                items(
                    count = items.size,
                    key = IndexedItemKey({ index, uri -> "$index:$uri" }, items),
                    contentType = IndexedItemContentType(items)
                ) { index ->
                    IndexedItemContent(items)(this, index)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // removeLastOrNull returns null on an empty list and the click returns early,
                // although the button is disabled in that case anyway.
                IconButton(
                    onClick = {
                        val last = capturedUris.removeLastOrNull() ?: return@IconButton
                        // Shots are temp files of this screen.
                        if (last.scheme == "file") last.path?.let { File(it).delete() }
                    },
                    enabled = capturedUris.isNotEmpty(),
                    colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                    modifier = Modifier.testTag("scanner_delete_last"),
                    content = lambda5
                )
                // Repeated taps are ignored while a shot is pending. mkdirs is repeated on every
                // press and does nothing when the directory exists. Names use the current
                // millisecond, so two shots in the same millisecond would share a file.
                IconButton(
                    onClick = {
                        if (isCapturing.value) return@IconButton
                        isCapturing.value = true
                        captureError.value = null
                        val directory = File(context.cacheDir, "scanner").apply { mkdirs() }
                        val outputFile = File(directory, "scan_${System.currentTimeMillis()}.jpg")
                        val options = ImageCapture.OutputFileOptions.Builder(outputFile).build()
                        try {
                            // The output file and the shared state go to the callback, which runs
                            // on cameraExecutor.
                            imageCapture.takePicture(
                                options,
                                cameraExecutor,
                                ScanImageSaveCallback(outputFile, mainHandler, capturedUris, isCapturing, context, captureError)
                            )
                        } catch (error: Exception) {
                            // takePicture threw before any callback was registered, so the busy
                            // flag is reset here to re-enable the shutter.
                            isCapturing.value = false
                            captureError.value = context.getString(R.string.scanner_capture_failed)
                        }
                    },
                    enabled = hasCameraPermission.value && !isCapturing.value,
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = Color.White,
                        contentColor = Color.Black
                    ),
                    modifier = Modifier
                        .size(64.dp)
                        .background(Color.White, CircleShape)
                        .testTag("scanner_capture"),
                    content = lambda6
                )
                // onDone gets a copy, so later edits to capturedUris do not change the list it
                // holds. The button stays disabled during a capture, so a shot still in flight
                // cannot be left out.
                Button(
                    onClick = { onDone(capturedUris.toList()) },
                    enabled = capturedUris.isNotEmpty() && !isCapturing.value,
                    modifier = Modifier.testTag("scanner_done"),
                    content = lambda4
                )
            }
        }
    }
}
