package cn.ralbelio.whiteboard.ui.texteditor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import cn.ralbelio.whiteboard.R

/**
 * Top-level val, so every use shares one lambda instance across recompositions. Private keeps
 * lambda1 local to this file, so sibling files can reuse the name.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.scale_horizon),
        contentDescription = stringResource(R.string.adjust_width),
        tint = Color.White
    )
}

private val lambda2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.RotateRight,
        contentDescription = stringResource(R.string.rotate),
        tint = Color.White
    )
}

/**
 * Labels come from string resources, so they follow the current locale.
 */
private val lambda3: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = stringResource(R.string.canvas_locked),
        tint = Color.White
    )
}
