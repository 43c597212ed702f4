/*
 * Lists the crop aspect-ratio choices as width-to-height ratios, with FREE having no fixed ratio.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

enum class AspectRatioOption(val label: String, val ratio: Float?) {
    FREE("a:b", null),
    RATIO_1_1("1:1", 1f),
    RATIO_5_4("5:4", 5f / 4f),
    RATIO_4_5("4:5", 4f / 5f),
    RATIO_16_9("16:9", 16f / 9f),
    RATIO_9_16("9:16", 9f / 16f),
}
