package cn.ralbelio.whiteboard.ui.whiteboard

import android.content.Context
import android.widget.Toast

import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.data.model.WhiteboardPage

/**
 * 显示导入成功提示
 *
 * @param context 应用上下文
 * @param pages 页面列表
 * @param deletedCount 已删除的数量
 * @return 无返回值
 */
private fun WhiteboardViewModel.showImportSuccessToast(context: Context, pages: List<WhiteboardPage>, deletedCount: Int) {
    // 使用字符串资源，支持国际化
    var message = context.getString(R.string.import_success_message, pages.size, deletedCount)
    // LENGTH_LONG is used, and the format string receives pages.size, then deletedCount.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
