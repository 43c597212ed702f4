package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.util.DisplayUtils

/**
 * 操作确认设置：一个开关，决定执行操作（清空画布、删除图层）前是否先确认。
 * onConfirm 切换该设置，面板保持打开，开关随 checked 更新。
 */
@Composable
fun ActionConfirmationSettingsDialog(
    titleRes: Int,
    descriptionRes: Int,
    checked: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    SettingsSwitchPanel(
        title = stringResource(titleRes),
        label = stringResource(descriptionRes),
        checked = checked,
        onCheckedChange = { onConfirm() },
        onDismiss = onDismiss
    )
}

/**
 * 设置面板的公共布局：标题栏 + 一行文字与开关
 */
@Composable
internal fun SettingsSwitchPanel(
    title: String,
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth(DisplayUtils.widthFraction(context))
            .padding(horizontal = 15.dp)
    ) {
        DialogTitleBar(title = title, onDismiss = onDismiss)
        Spacer(modifier = Modifier.height(15.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                modifier = Modifier.testTag("settings_switch")
            )
        }
        Spacer(modifier = Modifier.height(35.dp))
    }
}
