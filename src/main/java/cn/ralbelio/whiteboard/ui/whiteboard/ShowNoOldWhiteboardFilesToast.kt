package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast

import cn.ralbelio.whiteboard.R

/**
 * 显示没有找到旧版白板文件的提示
 *
 * @param context 应用上下文
 * @return 无返回值
 */
private fun WhiteboardViewModel.showNoOldWhiteboardFilesToast(context: Context) {
    // Shown with LENGTH_SHORT, using the string resource for the current locale.
    Toast.makeText(context, context.getString(R.string.no_old_whiteboard_files_found), Toast.LENGTH_SHORT).show()
}
