package cn.ralbelio.whiteboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.ui.theme.ColorSpace

/**
 * 专业版角标，标在非免费的工具与资源上
 */
@Composable
fun ProView(modifier: Modifier = Modifier) {
    Text(
        text = "PRO",
        modifier = modifier
            .background(ColorSpace.selectedColor, RoundedCornerShape(3.dp))
            .padding(horizontal = 3.dp, vertical = 1.dp),
        color = Color.White,
        fontSize = 8.sp,
        lineHeight = 9.sp,
        fontWeight = FontWeight.Bold
    )
}
