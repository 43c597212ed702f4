package cn.ralbelio.whiteboard.ui.tools

import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import cn.ralbelio.whiteboard.ui.texteditor.TextEditorState

/**
 * Packs the four overlay sources into one snapshot value, passing each through unchanged.
 */
private fun combineOverlaySnapshot(
    texts: List<TextEditorState>,
    pendingText: TextEditorState?,
    images: List<ImageEditorState>,
    pencilImages: List<ImageEditorState>,
): ToolsViewModel.OverlaySnapshot =
    ToolsViewModel.OverlaySnapshot(
        texts = texts,
        pendingText = pendingText,
        images = images,
        pencilImages = pencilImages,
    )
