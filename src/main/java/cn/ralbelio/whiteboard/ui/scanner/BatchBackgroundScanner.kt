package cn.ralbelio.whiteboard.ui.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R

// Button and icon contents shared by the batch scanner screen.
private val lambda1: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.request_permissions),
    )
}

/**
 * The RowScope receiver lets this fill a Material button's content slot.
 */
private val lambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.close),
    )
}

/**
 * Icon-only content, so the content description carries the close label; the tint is fixed to
 * white instead of following the surrounding content color.
 */
private val lambda3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(R.string.close),
        tint = Color.White,
    )
}

/**
 * No content description on the check icon, because the text beside it already names the button
 * and screen readers would otherwise announce it twice.
 */
private val lambda4: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = stringResource(R.string.scanner_done),
    )
}

private val lambda5: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = stringResource(R.string.scanner_delete_last),
    )
}

private val lambda6: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.CameraAlt,
        contentDescription = stringResource(R.string.scanner_capture),
        modifier = Modifier.size(34.dp),
    )
}
