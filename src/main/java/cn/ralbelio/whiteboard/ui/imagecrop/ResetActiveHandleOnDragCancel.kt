/*
 * Clears the active handle when a crop drag is cancelled, so further drag updates do nothing.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import kotlin.jvm.internal.Ref

internal class ResetActiveHandleOnDragCancel(private val activeHandle: Ref.ObjectRef<DragHandle>) : () -> Unit {
    override fun invoke() {
        activeHandle.element = DragHandle.NONE
    }
}
