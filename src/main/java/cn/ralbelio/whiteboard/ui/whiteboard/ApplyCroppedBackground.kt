/*
 * Points the current page's background at a newly written cropped image, but only while the crop
 * target still matches the open document; the two Ref flags tell the caller whether the repository
 * write started and what it returned.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.ui.imagecrop.BackgroundCropTarget

import kotlin.jvm.internal.Ref

internal suspend fun applyCroppedBackground(
    model: WhiteboardViewModel,
    target: BackgroundCropTarget,
    metadataSaveStarted: Ref.BooleanRef,
    applied: Ref.BooleanRef,
    name: String
) {
    val currentDocument = model.repository.currentDocument.value
    if (!target.matches(currentDocument)) return
    val document = currentDocument!!
    val page = document.pages[document.currentPageIndex]
    metadataSaveStarted.element = true
    applied.element = model.repository.replaceCurrentPageBackground(
        documentId = document.id,
        pageId = page.id,
        expectedBackground = page.background,
        replacement = page.background.copy(
            imageName = name
        )
    )
}
