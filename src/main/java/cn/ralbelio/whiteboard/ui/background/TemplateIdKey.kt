package cn.ralbelio.whiteboard.ui.background

/**
 * Keys each template tile by its id.
 */
private val TemplateIdKey = { _: Int, item: CustomBackgroundTemplate -> item.id }
