/*
 * Shows the laser pen's quick-disappear switch by passing the flag and both callbacks straight to
 * SettingsSwitchPanel. It keeps no state of its own, so the switch only moves when the caller
 * updates quickDisappear.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

/**
 * 激光笔设置：笔迹是否很快自动消失
 */
@Composable
fun LaserPenSettingsDialog(
    quickDisappear: Boolean,
    onQuickDisappearChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    SettingsSwitchPanel(
        title = stringResource(R.string.laser_pen_disappear_mode_title),
        label = stringResource(R.string.laser_pen_mode_help_description),
        checked = quickDisappear,
        onCheckedChange = onQuickDisappearChange,
        onDismiss = onDismiss
    )
}
