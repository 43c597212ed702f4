package cn.ralbelio.whiteboard.ui.tools

// 空操作 - 不执行任何动作
/**
 * No-op for callback slots that must receive some () -> Unit. Kept as a named class so a no-op
 * fits any () -> Unit callback slot.
 */
class EmptyAction : () -> Unit {
    override fun invoke() {
        // Empty implementation - do nothing
    }
}
