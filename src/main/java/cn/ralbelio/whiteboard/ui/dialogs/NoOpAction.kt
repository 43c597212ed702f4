/*
 * A single shared action that does nothing when invoked.
 */
package cn.ralbelio.whiteboard.ui.dialogs

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
