/*
 * Holds string constants used to name stored files.
 */
package cn.ralbelio.whiteboard.data.model

object NameSpace {

    const val BaseFileName = "rentania_org"

    // File name prefixes
    const val BACKGROUND_ = "background_"
    /**
     * Begins with BACKGROUND_, so matching on that shorter prefix alone also catches these names.
     */
    const val BACKGROUND_RESOURCE_IMAGE = "background_resource_image_"
    const val OVERLAY_ = "overlay_"
    const val PAGE_ = "page_"
    /**
     * Begins with PAGE_, so matching on PAGE_ alone also catches thumbnail names.
     */
    const val PAGE_THUMBNAIL_ = "page_thumbnail_"
    const val CANVAS_DRAW_ = "canvas_draw_"

}
