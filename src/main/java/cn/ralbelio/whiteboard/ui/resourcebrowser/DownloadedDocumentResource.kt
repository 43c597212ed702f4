/*
 * Metadata for a locally downloaded document; pageCount may be null, and the source fields default
 * to null.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import java.io.File

data class DownloadedDocumentResource(
    val file: File,
    val title: String,
    val fileName: String,
    val fileType: String,
    val pageCount: Int?,
    val sourceKey: String? = null,
    val sourceTitle: String? = null,
    val sourceUrl: String? = null,
)
