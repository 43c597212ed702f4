/*
 * Gson mapping of a remote series document: its metadata plus its list of pages.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import com.google.gson.annotations.SerializedName

/**
 * Pages parse from any of four keys; if none appears, pages stays null.
 */
data class RemoteManifest(
    val version: String? = null,
    @SerializedName(
        value = "series_id",
        alternate = ["seriesId"],
    )
    val seriesId: String? = null,
    val title: String? = null,
    val summary: String? = null,
    @SerializedName(
        value = "pages",
        alternate = ["Pages", "items", "Items"],
    )
    val pages: List<RemotePage>? = null,
)
