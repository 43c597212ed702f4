/*
 * Carries one color as four Double channels, including alpha.
 */
package cn.ralbelio.whiteboard.realtime

data class ColorComponentsPayload(
    val red: Double,
    val green: Double,
    val blue: Double,
    val alpha: Double,
)
