/*
 * Turns the dialog's current width and height text and alignment states into export settings, then
 * passes them to the confirm callback together with the chosen destination.
 */
package cn.ralbelio.whiteboard.ui.imagecrop

import androidx.compose.runtime.MutableState

internal class ExportSettingsConfirm(
    private val defaultWidthPx: Int,
    private val defaultHeightPx: Int,
    private val onConfirmExport: (ExportSettings, ExportDestination) -> Unit,
    private val widthText: MutableState<String>,
    private val heightText: MutableState<String>,
    private val horizontalAlignment: MutableState<HorizontalAlignment>,
    private val verticalAlignment: MutableState<VerticalAlignment>,
    private val exportDestination: MutableState<ExportDestination>,
) : () -> Unit {
    override fun invoke() {
        // Empty, non-numeric, overflowing, zero or negative text falls back to the default. For
        // example, "0" yields defaultWidthPx, while "1200" yields 1200.
        val width = widthText.value.toIntOrNull()?.takeIf { value -> value > 0 } ?: defaultWidthPx
        val height = heightText.value.toIntOrNull()?.takeIf { value -> value > 0 } ?: defaultHeightPx
        onConfirmExport(
            ExportSettings(
                widthPx = width,
                heightPx = height,
                horizontal = horizontalAlignment.value,
                vertical = verticalAlignment.value,
            ),
            exportDestination.value,
        )
    }
}
