/*
 * Names the two ways an image can be processed: as background or as object.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

enum class ImageProcessMode { AS_BACKGROUND, AS_OBJECT }
