/*
 * Starts a crop drag. It copies the latest crop rectangle into the shared dragRect, then picks the
 * touched handle from the touch point, the rectangle's screen position and the touch radius.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import android.graphics.RectF
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class CropWorkspaceDragStart(
    private val dragRect: Ref.ObjectRef<RectF?>,
    private val latestCropRectState: State<RectF>,
    private val renderInfo: RenderInfo,
    private val activeHandle: Ref.ObjectRef<DragHandle>,
    private val touchRadiusPx: Float,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // A copy is taken so that later drag updates never mutate the RectF that the state holds.
        dragRect.element = RectF(latestCropRectState.value)
        val screenRect = bitmapToScreen(dragRect.element!!, renderInfo)
        activeHandle.element = resolveDragHandle(offset, screenRect, touchRadiusPx)
    }
}
