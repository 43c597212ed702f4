package cn.ralbelio.whiteboard.ui.tools

/**
 * A stateless object, so one shared instance serves every eraser button.
 */
private object EraserButtonAction : () -> Unit {
    override fun invoke() {
        // Default click handler: does nothing.
    }
}
