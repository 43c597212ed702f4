/*
 * Writes a bitmap through PersistenceManager under a name built from the current time in
 * milliseconds, checks that the PNG exists under filesDir/images, and returns a FileProvider
 * content URI for it with the authority <package>.fileprovider.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import cn.ralbelio.whiteboard.data.persistence.PersistenceManager

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * 将图片保存到应用的 images 目录并返回其 FileProvider URI
 */
internal suspend fun saveBitmapAsTemporaryFile(
    context: Context,
    bitmap: Bitmap
): Uri {
    return try {
        // 生成一个唯一的文件名
        val fileName = "whiteboard_temp_image_${System.currentTimeMillis()}"
        
        // 使用PersistenceManager保存图片
        val persistenceManager = PersistenceManager(context)
        val saveResult = persistenceManager.saveImage(bitmap, fileName)
        
        if (!saveResult) {
            // A false result from saveImage becomes an IOException.
            throw IOException("保存图片失败")
        }
        
        // 获取保存的文件路径
        val imageFile = File(context.filesDir, "images/${fileName}.png")
        
        // 验证文件是否存在
        if (!imageFile.exists()) {
            // A save that reports success but leaves no file at the rebuilt path still fails here,
            // with FileNotFoundException.
            throw FileNotFoundException("保存的图片文件不存在: ${imageFile.absolutePath}")
        }
        
        // 使用FileProvider获取URI
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile
        )
        
        uri
    } catch (e: Exception) {
        Log.e("ToolsViewModel", "Error saving bitmap as temporary file", e)
        // Rethrowing after logging means every failure, including one from getUriForFile, reaches
        // the caller.
        throw e
    }
}
