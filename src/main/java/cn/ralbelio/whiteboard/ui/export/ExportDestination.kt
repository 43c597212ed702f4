package cn.ralbelio.whiteboard.ui.export

/**
 * 导出目标
 */
enum class ExportDestination {
    /** 图库 */
    GALLERY,
    /** 文档目录 */
    DOCUMENTS,
    /** 分享 */
    SHARE
}
