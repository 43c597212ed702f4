/*
 * Calls toggleConfirmBeforeClearCanvas on the tools view model, passing the Context captured at
 * construction.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context

class ToggleConfirmBeforeClearCanvas(private val viewModel: ToolsViewModel, private val context: Context) : () -> Unit {
    override fun invoke() {
        viewModel.toggleConfirmBeforeClearCanvas(context)
    }
}
