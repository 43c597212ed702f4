package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast

import cn.ralbelio.whiteboard.R

/**
 * 显示导入旧版白板文件失败
 *
 * @param context 应用上下文
 * @return 无返回值
 */
private fun WhiteboardViewModel.showImportOldWhiteboardFailedToast(context: Context) {
    // Shown with LENGTH_SHORT, using the string resource for the current locale.
    Toast.makeText(context, context.getString(R.string.import_old_whiteboard_failed), Toast.LENGTH_SHORT).show()
}
