package cn.ralbelio.whiteboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.theme.ColorSpace

/**
 * 选中标记：圆形底色上的对勾
 */
@Composable
fun SelectedView(modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = null,
        modifier = modifier
            .size(16.dp)
            .background(ColorSpace.clickEnableColor, CircleShape),
        tint = Color.White
    )
}
