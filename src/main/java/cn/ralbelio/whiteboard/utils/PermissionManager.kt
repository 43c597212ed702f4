/*
 * Checks at runtime whether the permissions for importing from the gallery and for taking photos
 * are granted, and provides a Compose launcher that requests several permissions at once. The
 * companion functions give the arrays to request, and the instance checks run all() over those
 * same arrays. On Android 13 and above the gallery array is empty, so the gallery check is true
 * without asking for anything.
 */
package cn.ralbelio.whiteboard.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat

/**
 * 运行时权限检查：相册导入与相机。
 */
class PermissionManager(private val context: Context) {

    /** 相册导入所需权限是否都已授予（无需权限时为 true）。 */
    fun hasGalleryImportPermission(): Boolean = getGalleryImportPermissions().all(::isGranted)

    /** 相机权限是否已授予。 */
    fun hasCameraPermission(): Boolean = getCameraPermission().all(::isGranted)

    /**
     * Returns true only when ContextCompat reports PERMISSION_GRANTED for this context; a denied
     * or never-requested permission gives false.
     */
    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * These need no Context, so a caller can build the request array for the launcher without a
     * PermissionManager instance.
     */
    companion object {
        /**
         * 相册导入要申请的权限。Android 13 起系统选择器返回的图片无需存储权限，数组为空。
         */
        fun getGalleryImportPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                emptyArray()
            } else {
                // Below API 33, the gallery check passes only when this one storage permission is
                // granted.
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

        /** 拍照要申请的权限。 */
        fun getCameraPermission(): Array<String> = arrayOf(Manifest.permission.CAMERA)
    }
}

/**
 * 一次申请多项权限的启动器；结果为 权限 -> 是否授予。
 */
@Composable
fun rememberPermissionLauncher(
    onResult: (Map<String, Boolean>) -> Unit
): ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>> =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), onResult)
