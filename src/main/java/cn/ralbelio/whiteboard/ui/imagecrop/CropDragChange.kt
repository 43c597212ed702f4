/*
 * Handles each movement of a crop drag. It consumes the pointer change and, while a handle is
 * active, recomputes the shared drag rectangle in bitmap pixels and passes it to the caller. It
 * depends on the drag-start callback having set dragRect and activeHandle first, because both are
 * read with non-null assertions.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class CropDragChange(
    private val activeHandle: Ref.ObjectRef<DragHandle>,
    private val dragRect: Ref.ObjectRef<RectF?>,
    private val renderInfo: RenderInfo,
    private val bitmap: Bitmap,
    private val aspectRatio: Float?,
    private val onCropRectChange: (RectF) -> Unit,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // The change is consumed even when no handle is active, so other pointer handlers see this
        // movement as already used.
        change.consume()
        if (activeHandle.element == DragHandle.NONE) return
        // Screen-space drag delta is converted to bitmap pixels; the crop never shrinks below 64px.
        dragRect.element = updateCropRectByDrag(
            current = dragRect.element!!,
            handle = activeHandle.element!!,
            deltaX = offset.x / renderInfo.scale,
            deltaY = offset.y / renderInfo.scale,
            imageWidth = bitmap.width,
            imageHeight = bitmap.height,
            minCropSize = 64f,
            aspectRatio = aspectRatio,
        )
        onCropRectChange(dragRect.element!!)
    }
}
