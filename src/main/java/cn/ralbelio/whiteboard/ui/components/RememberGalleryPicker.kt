/*
 * Builds two composable factories that return click handlers: one imports an image from the
 * gallery, the other captures one with the camera, and both check permission first. Each factory
 * remembers two flags that show a request dialog and a denied dialog. When permission is already
 * held, the returned lambda launches the activity directly. Otherwise it raises the request
 * dialog, whose button starts a permission request; that callback then either launches the
 * activity or raises the denied dialog. Both paths decode images through a shared helper, and
 * every failure is reported as a short toast.
 */
package cn.ralbelio.whiteboard.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.utils.PermissionManager
import cn.ralbelio.whiteboard.utils.rememberPermissionLauncher
import java.io.File

/**
 * Remember a gallery picker launcher with URI support
 */
@Composable
fun launchGalleryPicker(
    onImageUriSelected: ((Uri) -> Unit)? = null,
    onImageSelected: (Bitmap) -> Unit
): () -> Unit {
    val context = LocalContext.current
    // remember keeps one PermissionManager across recompositions, built from the context present
    // at first composition.
    val permissionManager = remember { PermissionManager(context) }
    // Both flags are read during composition below, so setting them from a callback triggers a
    // recomposition that shows or hides the matching dialog.
    val showPermissionDialog = remember { mutableStateOf(false) }
    val showPermissionDeniedDialog = remember { mutableStateOf(false) }

    // GetContent delivers null when the user cancels, and the let below skips that case without
    // any message.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // A non-null onImageUriSelected returns Unit, so the elvis branch is skipped and no
            // bitmap is decoded. Only a null URI callback falls through to decoding.
            try {
                // If URI callback is provided, call it with the raw URI
                onImageUriSelected?.invoke(it) ?: run {
                    // Otherwise, load the bitmap and call the bitmap callback
                    val bitmap = getBitmapFromUri(context, it)
                    onImageSelected(bitmap)
                }
            } catch (e: Exception) {
                // This catch also covers exceptions thrown by the caller's own callback, which end
                // in the same load-failed toast.
                e.printStackTrace()
                Toast.makeText(context, context.getString(R.string.failed_to_load_image), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // An empty result map counts as granted, so a request for no permissions still opens the
    // picker. A single false entry routes to the denied dialog.
    val permissionLauncher = rememberPermissionLauncher { result ->
        if (result.isEmpty() || result.all { it.value }) {
            galleryLauncher.launch("image/*")
        } else {
            // Show permission denied dialog with instructions
            showPermissionDeniedDialog.value = true
        }
    }

    // Show permission request dialog
    if (showPermissionDialog.value) {
        // The flag is cleared before the launch so the dialog does not stay open behind the system
        // permission prompt.
        PermissionRequestDialog(
            title = stringResource(R.string.permissions_needed),
            message = stringResource(R.string.permissions_explanation),
            onRequest = {
                showPermissionDialog.value = false
                permissionLauncher.launch(PermissionManager.getGalleryImportPermissions())
            },
            onDismiss = { showPermissionDialog.value = false }
        )
    }

    // Show permission denied dialog
    if (showPermissionDeniedDialog.value) {
        PermissionDeniedDialog(
            title = stringResource(R.string.request_permissions),
            message = stringResource(R.string.permission_denied_gallery),
            onDismiss = { showPermissionDeniedDialog.value = false }
        )
    }

    // Permission is checked each time the handler is called, not at composition time, so a grant
    // obtained elsewhere takes effect on the next click.
    return {
        if (permissionManager.hasGalleryImportPermission()) {
            // Permissions are granted, launch the gallery picker
            galleryLauncher.launch("image/*")
        } else {
            // Show permission request dialog
            showPermissionDialog.value = true
        }
    }
}

/**
 * Remember a camera capture launcher
 */
@Composable
fun launchCameraPicker(
    onImageCaptured: (Bitmap) -> Unit
): () -> Unit {
    val context = LocalContext.current
    val permissionManager = remember { PermissionManager(context) }
    val showPermissionDialog = remember { mutableStateOf(false) }
    val showPermissionDeniedDialog = remember { mutableStateOf(false) }

    // Create a temporary file and URI for camera capture
    val tempImageUri = remember {
        // The file and URI are created once and reused, so every capture from this composable
        // writes to the same URI.
        try {
            val file = File.createTempFile("temp_image", ".jpg", context.cacheDir)
            file.deleteOnExit()
            // getUriForFile throws if no FileProvider is registered with this authority or if the
            // file lies outside its configured paths. Either case ends in the catch below.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            // The null result is remembered, so creation is not retried. Every later launch
            // attempt then shows the capture-failed toast.
            e.printStackTrace()
            // Return null if file creation fails
            null
        }
    }

    // TakePicture reports only a success flag, and the photo itself is read back from
    // tempImageUri.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && tempImageUri != null) {
            try {
                val bitmap = getBitmapFromUri(context, tempImageUri)
                onImageCaptured(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, context.getString(R.string.failed_to_capture_image), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Permission launcher for camera permissions
    val permissionLauncher = rememberPermissionLauncher { result ->
        val isGranted = result.isEmpty() || result.all { it.value }

        // The same rule as the gallery path applies here: an empty result map counts as granted.
        if (isGranted) {
            if (tempImageUri != null) {
                launchCameraSafely(context, cameraLauncher, tempImageUri)
            } else {
                // Fall back to a more generic message if URI creation failed
                Toast.makeText(context, context.getString(R.string.failed_to_capture_image), Toast.LENGTH_SHORT).show()
            }
        } else {
            // Show permission denied dialog with instructions
            showPermissionDeniedDialog.value = true
        }
    }

    // Show permission request dialog
    if (showPermissionDialog.value) {
        PermissionRequestDialog(
            title = stringResource(R.string.permissions_needed),
            message = stringResource(R.string.permissions_explanation),
            onRequest = {
                showPermissionDialog.value = false
                permissionLauncher.launch(PermissionManager.getCameraPermission())
            },
            onDismiss = { showPermissionDialog.value = false }
        )
    }

    // Show permission denied dialog
    if (showPermissionDeniedDialog.value) {
        PermissionDeniedDialog(
            title = stringResource(R.string.request_permissions),
            message = stringResource(R.string.permission_denied_camera),
            onDismiss = { showPermissionDeniedDialog.value = false }
        )
    }

    // This handler mirrors the gallery one, but it also guards against a missing temp URI before
    // launching.
    return {
        if (permissionManager.hasCameraPermission()) {
            // Permissions are granted, launch the camera
            if (tempImageUri != null) {
                launchCameraSafely(context, cameraLauncher, tempImageUri)
            } else {
                // Show an error message if we couldn't create a URI
                Toast.makeText(context, context.getString(R.string.failed_to_capture_image), Toast.LENGTH_SHORT).show()
            }
        } else {
            // Show permission request dialog
            showPermissionDialog.value = true
        }
    }
}

/**
 * Decode a mutable software bitmap from a URI
 */
private fun getBitmapFromUri(context: android.content.Context, uri: Uri): Bitmap {
    // ImageDecoder is available from API 28. Older devices fall back to the MediaStore call below.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val decoderSource = ImageDecoder.createSource(context.contentResolver, uri)
        // The software allocator and mutable flag avoid ImageDecoder's default hardware-backed
        // bitmap, which is immutable and cannot be drawn into with a Canvas or read pixel by
        // pixel.
        ImageDecoder.decodeBitmap(decoderSource) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = true
        }
    } else {
        // On this older path neither the bitmap config nor mutability is forced, so both are left
        // to MediaStore's decoding.
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
    }
}

/**
 * Launch the camera only if a capture activity exists, showing an error toast on failure
 */
private fun launchCameraSafely(
    context: android.content.Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    imageUri: Uri
) {
    // This intent is built only to probe for a capture app and is never launched; the launcher
    // builds its own. On Android 11 and later, the probe result also depends on the manifest's
    // package-visibility declarations.
    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    if (cameraIntent.resolveActivity(context.packageManager) == null) {
        Toast.makeText(context, context.getString(R.string.failed_to_capture_image), Toast.LENGTH_SHORT).show()
        return
    }

    // Every exception type here leads to the same toast. Unlike the decoding paths, nothing is
    // printed.
    try {
        launcher.launch(imageUri)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, context.getString(R.string.failed_to_capture_image), Toast.LENGTH_SHORT).show()
    } catch (e: SecurityException) {
        Toast.makeText(context, context.getString(R.string.failed_to_capture_image), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, context.getString(R.string.failed_to_capture_image), Toast.LENGTH_SHORT).show()
    }
}
