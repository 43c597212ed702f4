/*
 * Runs a whiteboard export on viewModelScope by passing the pages, overlays and optional
 * infinite-canvas config to ExportManager, then publishes the outcome through two StateFlows.
 * isExporting is true while an export runs. exportResult holds either Success, carrying the URIs
 * plus the chosen format and destination, or Error with a message. A failed Result and a thrown
 * exception both become Error, and each falls back to a localized string when the throwable has no
 * message. The UI calls resetExportResult after handling a result; otherwise the value stays until
 * the next export replaces it.
 */
package cn.ralbelio.whiteboard.ui.export

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 导出 ViewModel
 *
 * 作用：管理导出状态和控制导出操作
 * 技术：StateFlow 管理状态，Hilt 注入，viewModelScope
 */
@HiltViewModel
class ExportViewModel @Inject constructor(
    private val exportManager: ExportManager  // 导出管理器（通过 Hilt 注入）
) : ViewModel() {

    // 导出状态：标识当前是否正在导出
    private val _isExporting = MutableStateFlow(false)
    /**
     * Read-only view of the flag. It starts false and is set back to false in the finally block
     * whether the export succeeds, fails or throws.
     */
    val isExporting: StateFlow<Boolean> = _isExporting

    // 导出结果：保存导出操作的结果
    private val _exportResult = MutableStateFlow<ExportResult?>(null)
    /**
     * Null means there is no result to show, both at start and after resetExportResult. A new
     * export does not clear it first, so an earlier result stays visible while the next one runs.
     */
    val exportResult: StateFlow<ExportResult?> = _exportResult

    // 导出结果密封类
    // 作用：表示导出操作的结果，包括成功和失败两种情况
    sealed class ExportResult {
        // 成功结果
        // uris: 导出文件的 URI 列表
        // exportFormat: 导出格式
        // destination: 导出目标
        data class Success(
            val uris: List<Uri>,
            val exportFormat: ExportFormat,
            val destination: ExportDestination
        ) : ExportResult()

        // 错误结果：包含错误信息
        data class Error(val message: String) : ExportResult()
    }

    /**
     * 导出白板
     *
     * @param isProUser 是否是专业版用户
     * @param pageSize 页面尺寸
     * @param pages 页面列表
     * @param format 导出格式
     * @param destination 导出目标
     * @param context 应用上下文（用于获取字符串资源）
     */
    fun exportWhiteboard(
        isProUser: Boolean = false,
        pageSize: Pair<Int, Int>,
        pages: List<PageItem>,
        format: ExportFormat,
        destination: ExportDestination,
        context: Context,
        textOverlays: List<TextEditorState> = emptyList(),
        imageOverlays: List<ImageEditorState> = emptyList(),
        overlayPageId: String? = null,
        infiniteExportConfig: InfiniteExportConfig? = null
    ) {
        // 启动协程执行导出操作
        viewModelScope.launch {
            _isExporting.value = true
            // There are two failure paths. A failed Result from export goes to onFailure and falls
            // back to export_failed_alert. An exception thrown out of export or the fold is caught
            // below and falls back to export_error_occurred.
            try {
                // 调用导出管理器执行导出
                exportManager.export(
                    isProUser = isProUser,
                    pageSize = pageSize,
                    pageItems = pages,
                    format = format,
                    destination = destination,
                    textOverlays = textOverlays,
                    imageOverlays = imageOverlays,
                    overlayPageId = overlayPageId,
                    infiniteExportConfig = infiniteExportConfig
                ).fold(
                    // 成功：创建成功结果
                    onSuccess = {
                        _exportResult.value = ExportResult.Success(it, format, destination)
                    },
                    // 失败：创建错误结果
                    onFailure = {
                        _exportResult.value = ExportResult.Error(it.message ?: context.getString(R.string.export_failed_alert))
                    }
                )
            } catch (e: Exception) {
                // 捕获异常：创建错误结果
                _exportResult.value = ExportResult.Error(e.message ?: context.getString(R.string.export_error_occurred))
            } finally {
                // 导出完成：更新导出状态
                _isExporting.value = false
            }
        }
    }

    /**
     * 重置导出结果
     *
     * 作用：清除导出结果，准备进行下一次导出
     */
    fun resetExportResult() {
        // StateFlow skips values equal to the current one, so an identical Success or Error would
        // otherwise not be emitted again. Clearing to null lets collectors see the next result.
        _exportResult.value = null
    }
}
