/*
 * Entry point for export that builds a timestamped base file name and passes it, with every other
 * argument unchanged, to the PNG or PDF exporter for the chosen format. The exporter's Result is
 * returned as it is, and an exception thrown on the way is returned as a failure rather than
 * raised.
 */
package cn.ralbelio.whiteboard.ui.export

import android.net.Uri

import cn.ralbelio.whiteboard.ui.dialogs.PageItem
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun ExportManager.export(
    format: ExportFormat,
    isProUser: Boolean,
    pageSize: Pair<Int, Int>,
    pageItems: List<PageItem>,
    destination: ExportDestination,
    textOverlays: List<TextEditorState>,
    imageOverlays: List<ImageEditorState>,
    overlayPageId: String?,
    infiniteExportConfig: InfiniteExportConfig?
): Result<List<Uri>> {
    return try {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date())
        // The pattern gives eight digits, an underscore and six digits, and these follow
        // "board_export" with no separator.
        val baseFileName = "board_export$timestamp"

        when (format) {
            ExportFormat.PNG -> exportAsPNG(
                isProUser, pageSize, pageItems, baseFileName, destination,
                textOverlays, imageOverlays, overlayPageId, infiniteExportConfig
            )

            ExportFormat.PDF -> exportAsPDF(
                isProUser, pageSize, pageItems, baseFileName, destination,
                textOverlays, imageOverlays, overlayPageId, infiniteExportConfig
            )
        }
    } catch (e: Exception) {
        // An exception from formatting or from either exporter ends up here, so callers only need
        // to check the Result.
        Result.failure(e)
    }
}
