package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.theme.ColorSpace

/**
 * Top-level vals are built once and reused on every recomposition. The shared
 * ColorSpace.defaultIconColor keeps these icons tinted alike.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete, contentDescription = stringResource(R.string.delete),
        tint = ColorSpace.defaultIconColor
    )
}

/**
 * Paired with lambda3. The distinct labels let screen readers tell decrease from increase.
 */
private val lambda2: @Composable () -> Unit = {
    Icon(
        Icons.Default.TextDecrease,
        contentDescription = stringResource(R.string.decrease_font),
        tint = ColorSpace.defaultIconColor
    )
}

private val lambda3: @Composable () -> Unit = {
    Icon(
        Icons.Default.TextIncrease,
        contentDescription = stringResource(R.string.increase_font),
        tint = ColorSpace.defaultIconColor
    )
}

private val lambda4: @Composable () -> Unit = {
    Icon(
        Icons.Default.QrCode, contentDescription = stringResource(R.string.convert_to_qr_code),
        tint = ColorSpace.defaultIconColor
    )
}

private val lambda5: @Composable () -> Unit = {
    Icon(
        Icons.Default.History,
        contentDescription = stringResource(R.string.text_history),
        tint = ColorSpace.defaultIconColor
    )
}

/**
 * This is the only icon here not tinted with defaultIconColor. Its red is fixed, so it ignores
 * changes to that shared colour.
 */
private val lambda6: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close, contentDescription = stringResource(R.string.cancel),
        tint = Color.Red
    )
}
