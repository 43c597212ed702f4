/*
 * Holds the drawing-tool settings as an immutable value. Every change method returns a modified
 * copy and leaves the receiver untouched, so callers must keep the returned instance.
 */
package cn.ralbelio.whiteboard.ui.tools.data

data class ToolConfig(
    val previousTool: ToolType = ToolType.Pen,
    val primaryTool: ToolType = ToolType.Pen,
    val laserPen: Boolean = false,
    val laserQuickDisappear: Boolean = true,
    val dashEnabled: Boolean = false,
    val fillEnabled: Boolean = false,
    val transparency: Float = 1f,
    val createAsLayer: Boolean = false,
    val numberOfSide: Int = 5,
    val eraseOriginal: Boolean = true,
    val eraseAutoReturn: Boolean = true,
    val confirmBeforeClearCanvas: Boolean = true,
    val confirmBeforeDeleteDrawingLayer: Boolean = false
) {
    /**
     * True only when layer creation is on and the primary tool is not Pen. With Pen selected it is
     * false whatever createAsLayer holds.
     */
    fun resultNeedCreateNewLay(): Boolean = createAsLayer && primaryTool != ToolType.Pen

    fun withPrimaryTool(toolType: ToolType) = copy(primaryTool = toolType)
    /**
     * Copies the current primaryTool into previousTool, so it must run before withPrimaryTool if
     * the old tool is to be remembered.
     */
    fun updatePreviousTool() = copy(previousTool = primaryTool)

    fun toggleAuxiliaryTool(tool: ToolType): ToolConfig = when (tool) {
        ToolType.Dash -> copy(dashEnabled = !dashEnabled)
        ToolType.Fill -> copy(fillEnabled = !fillEnabled)
        ToolType.LaserPen -> copy(laserPen = !laserPen)
        // A two-state switch: any value at or above 1 becomes 0.6, and anything below 1 (for
        // example 0.3 from withTransparency) goes back to 1.
        ToolType.TransparentColor -> copy(transparency = if (transparency >= 1f) 0.6f else 1f)
        ToolType.Layer -> copy(createAsLayer = !createAsLayer)
        else -> this
    }

    fun toggleEraseAutoReturn() = copy(eraseAutoReturn = !eraseAutoReturn)

    fun withLaserQuickDisappear(enabled: Boolean) = copy(laserQuickDisappear = enabled)

    fun toggleConfirmBeforeClearCanvas() = copy(confirmBeforeClearCanvas = !confirmBeforeClearCanvas)

    fun toggleConfirmBeforeDeleteDrawingLayer() =
        copy(confirmBeforeDeleteDrawingLayer = !confirmBeforeDeleteDrawingLayer)

    fun withTransparency(value: Float) = copy(transparency = value.coerceIn(0f, 1f))

    /**
     * Clamps to 3..100, so 2 becomes 3 and 150 becomes 100.
     */
    fun withNumberOfSide(value: Int) = copy(numberOfSide = value.coerceIn(3, 100))
}
