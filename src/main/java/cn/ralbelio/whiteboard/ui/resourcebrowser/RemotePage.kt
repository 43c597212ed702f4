/*
 * Gson mapping of one entry in a manifest's page list: plain and localized title and body text,
 * several ways to locate an image or a file, a file type, a page count and a sort order.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the snake_case names and also accepts the camelCase alternates when reading; id,
 * title and body use their property names unchanged. Every parameter defaults to null, so any key
 * missing from the JSON leaves its field null, and nothing here chooses among the image or file
 * locators.
 */
data class RemotePage(
    val id: String? = null,
    val title: String? = null,
    val body: String? = null,
    @SerializedName(
        value = "titleLocalizations",
        alternate = ["title_localizations"],
    )
    val titleLocalizations: Map<String, String>? = null,
    @SerializedName(
        value = "bodyLocalizations",
        alternate = ["body_localizations"],
    )
    val bodyLocalizations: Map<String, String>? = null,
    @SerializedName(
        value = "image_name",
        alternate = ["imageName"],
    )
    val imageName: String? = null,
    @SerializedName(
        value = "image_path",
        alternate = ["imagePath"],
    )
    val imagePath: String? = null,
    @SerializedName(
        value = "image_url",
        alternate = ["imageUrl"],
    )
    val imageUrl: String? = null,
    @SerializedName(
        value = "image_asset_key",
        alternate = ["imageAssetKey"],
    )
    val imageAssetKey: String? = null,
    @SerializedName(
        value = "file_name",
        alternate = ["fileName"],
    )
    val fileName: String? = null,
    @SerializedName(
        value = "file_url",
        alternate = ["fileUrl"],
    )
    val fileUrl: String? = null,
    @SerializedName(
        value = "file_path",
        alternate = ["filePath"],
    )
    val filePath: String? = null,
    @SerializedName(
        value = "file_type",
        alternate = ["fileType"],
    )
    val fileType: String? = null,
    @SerializedName(
        value = "page_count",
        alternate = ["pageCount"],
    )
    val pageCount: Int? = null,
    @SerializedName(
        value = "sort_order",
        alternate = ["sortOrder"],
    )
    val sortOrder: Int? = null,
)
