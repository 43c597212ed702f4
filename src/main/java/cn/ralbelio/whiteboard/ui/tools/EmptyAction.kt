package cn.ralbelio.whiteboard.ui.tools

/**
 * No-op for callback slots that must receive some () -> Unit.
 */
class EmptyAction : () -> Unit {
    override fun invoke() {
        // Empty implementation - do nothing
    }
}
