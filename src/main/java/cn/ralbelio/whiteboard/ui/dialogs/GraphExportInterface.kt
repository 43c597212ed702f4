/*
 * Bridges a WebView page to native code. JavaScript passes a base64 image, which is cut after its
 * first comma if it has one, decoded to a Bitmap and handed to the callback given at construction.
 * The JSON entry reads the image and expression fields and forwards to the plain entry. Any
 * failure is printed and swallowed, so nothing is thrown back to the page.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * 图形导出数据接口
 * 用于接收从JavaScript传递过来的图像数据
 */
class GraphExportInterface(private val onExportImage: (Bitmap) -> Unit) {
    
    /**
     * 从JavaScript接收图像数据（Base64格式）
     * @param base64Data Base64编码的图像数据（可带以逗号结尾的前缀）
     * @param expression 表达式字符串
     */
    @JavascriptInterface
    fun receiveGraphImage(base64Data: String, expression: String) {
        try {
            // 移除可能的前缀
            val cleanBase64 = if (base64Data.contains(",")) {
                // Only the text after the first comma is kept, so "header,abc" becomes "abc".
                base64Data.substringAfter(",")
            } else {
                base64Data
            }
            
            // 解码Base64为字节数组
            val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            
            // 转换为Bitmap
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            
            // decodeByteArray returns null for bytes it cannot read as an image, and then the
            // callback is simply skipped.
            if (bitmap != null) {
                onExportImage(bitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 接收JSON格式的图像数据
     */
    @JavascriptInterface
    fun receiveGraphData(jsonData: String) {
        try {
            val json = JSONObject(jsonData)
            val base64Image = json.optString("image", "")
            val expression = json.optString("expression", "")
            
            // A missing or empty image field makes this call do nothing.
            if (base64Image.isNotEmpty()) {
                receiveGraphImage(base64Image, expression)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
