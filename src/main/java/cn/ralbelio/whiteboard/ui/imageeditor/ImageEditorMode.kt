/*
 * Lists the three modes the image editor can work in.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

internal enum class ImageEditorMode {
    Crop,
    RatioCrop,
    Stretch,
}
