package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast

import cn.ralbelio.whiteboard.R

/**
 * 显示导入旧版白板文件错误
 *
 * @param context 应用上下文
 * @param e 异常对象
 * @return 无返回值
 */
private fun WhiteboardViewModel.showImportOldWhiteboardErrorToast(context: Context, e: Exception) {
    // A null exception message is passed as an empty string, so the format argument is never null.
    Toast.makeText(context, context.getString(R.string.import_old_whiteboard_error, e.message ?: ""), Toast.LENGTH_SHORT).show()
}
