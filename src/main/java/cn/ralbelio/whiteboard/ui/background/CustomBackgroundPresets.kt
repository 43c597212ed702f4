/*
 * Groups color ints with background templates; both lists default empty.
 */
package cn.ralbelio.whiteboard.ui.background

data class CustomBackgroundPresets(
    val colors: List<Int> = emptyList(),
    val templates: List<CustomBackgroundTemplate> = emptyList(),
)
