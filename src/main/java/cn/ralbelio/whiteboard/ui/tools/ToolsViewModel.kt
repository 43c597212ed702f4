package cn.ralbelio.whiteboard.ui.tools

import android.util.Log

import cn.ralbelio.whiteboard.ui.tools.data.ToolListsState
import cn.ralbelio.whiteboard.ui.tools.data.ToolType

/**
 * These tools are never offered as selectable custom tools.
 */
private val forcedCanvasSystemTools = setOf(ToolType.Pages, ToolType.Files)

private fun <T> MutableList<T>.safeRemoveAt(index: Int): Boolean {
    return try {
        // Bad indices log and return false instead of throwing.
        if (index in 0 until size) {
            removeAt(index)
            true
        } else {
            Log.w("SafeList", "Attempted to remove at invalid index: $index, size: $size")
            false
        }
    } catch (e: Exception) {
        Log.e("SafeList", "Error removing item at index $index", e)
        false
    }
}

/**
 * Removes only the first equal item.
 */
private fun <T> MutableList<T>.safeRemove(item: T): Boolean {
    return try {
        val index = indexOf(item)
        if (index != -1) {
            removeAt(index)
            true
        } else {
            Log.w("SafeList", "Attempted to remove non-existent item")
            false
        }
    } catch (e: Exception) {
        Log.e("SafeList", "Error removing item", e)
        false
    }
}

private fun <T> List<T>.safeGet(index: Int): T? {
    return try {
        if (index in indices) {
            this[index]
        } else {
            Log.w("SafeList", "Attempted to get item at invalid index: $index, size: $size")
            null
        }
    } catch (e: Exception) {
        Log.e("SafeList", "Error getting item at index $index", e)
        null
    }
}

private fun ToolListsState.selectableCustomToolSet(): Set<ToolType> {
    // Union of both lists; a tool present in both counts once.
    return (customTools + tobeSelectedTools)
        .filterNot { it in forcedCanvasSystemTools }
        .toSet()
}

// Keeps the given order, dropping duplicates and tools that are not selectable
private fun ToolListsState.filterSelectableCustomTools(tools: List<ToolType>): List<ToolType> {
    val selectable = selectableCustomToolSet()
    val seen = linkedSetOf<ToolType>()
    // seen.add is false for a repeat, so only first occurrences survive: [A, B, A] gives [A, B].
    return tools.filter { tool -> tool in selectable && seen.add(tool) }
}

private fun finiteOr(value: Float, fallback: Float): Float {
    return if (value.isFinite()) value else fallback
}

private fun normalizeImageCropRect(
    cropX: Float,
    cropY: Float,
    cropW: Float,
    cropH: Float,
): NormalizedImageCropRect {
    // Non-finite sizes fall back to the full image, and sizes are kept within 5% to 100%.
    val w = finiteOr(cropW, 1f).coerceIn(0.05f, 1f)
    val h = finiteOr(cropH, 1f).coerceIn(0.05f, 1f)
    // Offsets cap at 1 minus size so the rect stays inside the image; w = 0.4 caps x at 0.6.
    return NormalizedImageCropRect(
        x = finiteOr(cropX, 0f).coerceIn(0f, 1f - w),
        y = finiteOr(cropY, 0f).coerceIn(0f, 1f - h),
        w = w,
        h = h,
    )
}

private fun isFullImageCrop(rect: NormalizedImageCropRect): Boolean {
    // Tolerances absorb float rounding, so a near-full crop counts as full.
    return rect.x <= 0.001f && rect.y <= 0.001f && rect.w >= 0.998f && rect.h >= 0.998f
}
