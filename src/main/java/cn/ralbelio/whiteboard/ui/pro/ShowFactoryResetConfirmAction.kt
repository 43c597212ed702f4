package cn.ralbelio.whiteboard.ui.pro

import androidx.compose.runtime.MutableState

/**
 * Only opens the confirmation. Closing it is left to whatever reads the state.
 */
private class ShowFactoryResetConfirmAction(
    private val showFactoryResetConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFactoryResetConfirmState.value = true
    }
}
