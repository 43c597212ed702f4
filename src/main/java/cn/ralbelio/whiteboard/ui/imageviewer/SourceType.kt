package cn.ralbelio.whiteboard.ui.imageviewer

/**
 * Declaration order sets each constant's ordinal, so reordering changes those ordinal values.
 */
enum class SourceType {
    EMOJI,           // 表情
    KID_SKETCHING,   // 儿童绘画资源
    MATHEMATICS,     // 数学绘图
    CHEMISTRY,       // 化学绘图
    PAPERS,
    PHYSICS          // 物理绘图
}
