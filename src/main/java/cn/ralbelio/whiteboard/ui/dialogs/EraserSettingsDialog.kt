package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.tools.data.ToolConfig

/**
 * 橡皮擦设置：擦除完成后是否自动回到画笔。onConfirm 切换该设置。
 */
@Composable
fun EraserSettingsDialog(
    onDismissRequest: () -> Unit,
    toolConfig: ToolConfig,
    onConfirm: () -> Unit
) {
    SettingsSwitchPanel(
        title = stringResource(R.string.eraser),
        label = stringResource(R.string.erase_auto_return_title),
        checked = toolConfig.eraseAutoReturn,
        onCheckedChange = { onConfirm() },
        onDismiss = onDismissRequest
    )
}
