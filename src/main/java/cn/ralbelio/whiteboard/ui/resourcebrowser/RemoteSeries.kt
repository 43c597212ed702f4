/*
 * Holds one series entry read from remote JSON by Gson, carrying titles, localized text maps,
 * cover and manifest locations, a pro flag and page counts. Every property is nullable and
 * defaults to null, so a key missing from the JSON leaves its property null.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import com.google.gson.annotations.SerializedName

/**
 * Each annotated property accepts its main key or any alternate, so "manifest_url", "manifestUrl"
 * and "manifestURL" all fill manifestUrl. If one object holds two of these spellings, Gson keeps
 * the last one it reads. Only the property names match id, title and subtitle.
 */
data class RemoteSeries(
    val id: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    @SerializedName(value = "titleLocalizations", alternate = ["title_localizations"])
    val titleLocalizations: Map<String, String>? = null,
    @SerializedName(value = "subtitleLocalizations", alternate = ["subtitle_localizations"])
    val subtitleLocalizations: Map<String, String>? = null,
    @SerializedName(value = "cover_image_name", alternate = ["coverImageName"])
    val coverImageName: String? = null,
    @SerializedName(value = "cover_image_path", alternate = ["coverImagePath"])
    val coverImagePath: String? = null,
    @SerializedName(value = "cover_image_url", alternate = ["coverImageUrl"])
    val coverImageUrl: String? = null,
    @SerializedName(value = "cover_asset_key", alternate = ["coverAssetKey"])
    val coverAssetKey: String? = null,
    @SerializedName(value = "manifest_name", alternate = ["manifestName"])
    val manifestName: String? = null,
    @SerializedName(value = "manifest_path", alternate = ["manifestPath"])
    val manifestPath: String? = null,
    @SerializedName(value = "manifest_url", alternate = ["manifestUrl", "manifestURL"])
    val manifestUrl: String? = null,
    @SerializedName(value = "is_pro", alternate = ["isPro"])
    val isPro: Boolean? = null,
    @SerializedName(value = "free_preview_page_count", alternate = ["freePreviewPageCount"])
    val freePreviewPageCount: Int? = null,
    @SerializedName(value = "sort_order", alternate = ["sortOrder"])
    val sortOrder: Int? = null,
    @SerializedName(value = "page_count", alternate = ["pageCount"])
    val pageCount: Int? = null,
)
