/*
 * Holds one remote library entry as Gson reads it from JSON: localized titles, a catalog name, a
 * base URL and a localized-catalog flag.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import com.google.gson.annotations.SerializedName

/**
 * Alternate key spellings apply only when reading; writing uses each value name. Keys absent from
 * the JSON leave their fields null.
 */
data class RemoteLibrary(
    @SerializedName(
        value = "titleLocalizations",
        alternate = ["TitleLocalizations", "title_localizations"],
    )
    val titleLocalizations: Map<String, String>? = null,
    @SerializedName(
        value = "jsonName",
        alternate = ["JsonName", "json_name"],
    )
    val jsonName: String? = null,
    @SerializedName(
        value = "baseURL",
        alternate = ["BaseURL", "baseUrl", "base_url"],
    )
    val baseURL: String? = null,
    @SerializedName(
        value = "usesLocalizedCatalogFiles",
        alternate = ["UsesLocalizedCatalogFiles", "uses_localized_catalog_files"],
    )
    val usesLocalizedCatalogFiles: Boolean? = null,
)
