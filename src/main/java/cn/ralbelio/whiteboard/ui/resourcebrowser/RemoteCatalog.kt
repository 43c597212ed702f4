/*
 * Gson model of a remote catalog; the series list also accepts the key "Series".
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import com.google.gson.annotations.SerializedName

data class RemoteCatalog(
    val version: String? = null,
    @SerializedName(value = "series", alternate = ["Series"])
    val series: List<RemoteSeries>? = null
)
