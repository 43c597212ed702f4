package cn.ralbelio.whiteboard.ui.dialogs

/**
 * Gives every item a null content type, so none are distinguished.
 */
private val NoContentType: (Any?) -> Nothing? = { null }
