package cn.ralbelio.whiteboard.ui.export

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * 无限画布导出配置：导出时需要的相机状态与视图尺寸。
 */
data class InfiniteExportConfig(
    /** 文档 ID */
    val documentId: String,
    /** 相机缩放系数 */
    val viewportScale: Float,
    /** 相机偏移 */
    val viewportOffset: Offset,
    /** 视图尺寸 */
    val viewportSize: Size,
    /** 世界画布尺寸（默认 Size.Zero） */
    val canvasWorldSize: Size = Size.Zero
)
