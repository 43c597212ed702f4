package cn.ralbelio.whiteboard.ui.imageviewer

import android.graphics.Bitmap

/**
 * id is a String, unlike the Int ids of the per-source item classes.
 */
data class UnifiedImageItem(
    val id: String,
    val name: String,
    val imageUrl: String,
    val mainGroup: String,
    val subGroup: String,
    val copyright: String,
    val note: String = "",
    val englishNote: String = "",
    val chineseSubGroup: String = "",
    val showBackground: Boolean = false,
    val isPro: Boolean = false,
) {
    /** Where the image lives; every item of the index JSON names a URL under R.string.resource_url. */
    val path: String
        get() = imageUrl

    /**
     * Loads the tile bitmap through [loader] with the image's model (its path), the wanted width
     * (0: as stored) and cut type (0: none).
     */
    suspend fun loadImg(loader: suspend (model: String, width: Int, cutType: Int) -> Bitmap?): Bitmap? =
        loader(path, 0, 0)
}
