package cn.ralbelio.whiteboard.ui.tools

// 空操作 - 不执行任何动作
class EmptyAction: () -> Unit {
    /**
     * Kept as a named class so a no-op fits any () -> Unit callback slot.
     */
    override fun invoke() {
    }
}
