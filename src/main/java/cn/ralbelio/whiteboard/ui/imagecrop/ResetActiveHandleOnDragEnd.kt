/*
 * Clears the active handle when a crop drag ends, so the next drag start picks a handle again.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import kotlin.jvm.internal.Ref

internal class ResetActiveHandleOnDragEnd(private val activeHandle: Ref.ObjectRef<DragHandle>) : () -> Unit {
    override fun invoke() {
        activeHandle.element = DragHandle.NONE
    }
}
