package cn.ralbelio.whiteboard.ui.export

/**
 * 导出格式
 */
enum class ExportFormat {
    /** 图片格式（PNG） */
    PNG,
    /** PDF 格式 */
    PDF
}
