/*
 * Draws a square icon button whose main icon is painted twice by FunctionButtonIcon: a white copy
 * shifted 1dp behind a tinted one. An optional rotated corner icon overlays the top-right. Click
 * handling switches between a plain IconButton and a combinedClickable box, depending on whether a
 * long-press handler is supplied.
 */
package cn.ralbelio.whiteboard.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cn.ralbelio.whiteboard.ui.theme.ColorSpace

/**
 * The modifier defaults to a 45dp square; a caller passing its own modifier must set a size,
 * because both click areas fill the parent with matchParentSize.
 */
@Composable
fun FunctionButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier.size(45.dp),
    iconSize: Dp = 32.dp,
    cornerIcon: ImageVector? = null,
    cornerIconSize: Dp = 14.dp,
    cornerIconRotate: Float = 0f,
    cornerIconTint: Color = ColorSpace.defaultIconColor
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // A long-press handler needs combinedClickable, which IconButton does not offer, so a bare
        // Box filling the parent takes both gestures and centers the icon itself.
        if (onLongClick != null) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .combinedClickable(
                        onClick = onClick,
                        onLongClick = onLongClick
                    ),
                contentAlignment = Alignment.Center
            ) {
                FunctionButtonIcon(icon, contentDescription, iconSize)
            }
        } else {
            // Without a long-press handler, the standard IconButton handles the click and centers
            // the icon.
            IconButton(
                onClick = onClick,
                modifier = Modifier
                    .matchParentSize()
            ) {
                FunctionButtonIcon(icon, contentDescription, iconSize)
            }
        }

        // Declared after the click area so it draws on top of it, pinned to the top-right corner.
        if (cornerIcon != null) {
            Icon(
                imageVector = cornerIcon,
                contentDescription = null,
                modifier = Modifier
                    .size(cornerIconSize)
                    .align(Alignment.TopEnd)
                    .rotate(cornerIconRotate),
                tint = cornerIconTint
            )
        }
    }
}

@Composable
private fun FunctionButtonIcon(
    icon: ImageVector,
    contentDescription: String?,
    iconSize: Dp
) {
    Box(
        modifier = Modifier.size(iconSize),
        contentAlignment = Alignment.Center
    ) {
        //描个边
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(iconSize)
                .scale(0.85f)
                .offset(1.dp,1.dp),//使边居中
            tint = Color.White,
        )
        // Drawn second so it covers the white copy, leaving a white edge along the right and
        // bottom; only this layer carries contentDescription, so the icon is announced once.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier
                .size(iconSize)
                .scale(0.85f),
            tint = ColorSpace.defaultIconColor
        )
    }
}
