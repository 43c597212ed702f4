/*
 * Builds the help screen as Compose content: a scrollable column with a title bar, a card of
 * canvas-gesture text and a card listing long-press tool entries. HelpDialog lays out the column
 * and supplies the strings and ToolType list, and HelpSection renders each card. Tool entries are
 * looked up through ToolProvider and drawn with ToolIconView in list mode for display only.
 * Dismissal is passed straight to DialogTitleBar, and this code emits a Column, not a window of
 * its own.
 */
package cn.ralbelio.whiteboard.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.ui.components.ToolDisplayMode
import cn.ralbelio.whiteboard.ui.components.ToolIconView
import cn.ralbelio.whiteboard.ui.tools.data.ToolProvider
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import cn.ralbelio.whiteboard.util.DisplayUtils

/**
 * Holds no state apart from the scroll position, so closing the dialog depends entirely on the
 * caller acting on onDismiss.
 */
@Composable
fun HelpDialog(
    onDismiss: () -> Unit
) {
    // Remembered so the scroll offset survives recomposition instead of resetting to the top.
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    // The fractional height bounds the column, which verticalScroll needs in order to scroll
    // rather than grow. Because padding comes before verticalScroll, the 15dp side margins stay
    // fixed while the content scrolls inside them.
    Column(
        modifier = Modifier
            .fillMaxWidth(DisplayUtils.widthFraction(context))
            .fillMaxHeight(DisplayUtils.heightFraction(context, 0.8f))
            .padding(horizontal = 15.dp, vertical = 0.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DialogTitleBar(title = stringResource(R.string.help), onDismiss = onDismiss)

        Spacer(modifier = Modifier.height(20.dp))

        // 画布手势
        HelpSection(
            title = stringResource(R.string.canvas_gestures),
            icon = Icons.Filled.TouchApp,
            content = stringResource(R.string.canvas_gestures_description)
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 长按功能列表
        HelpSection(
            title = stringResource(R.string.long_press_functions),
            icon = Icons.Filled.TouchApp,
            items = listOf(
                ToolType.HelpMoveImage,
                ToolType.HelpShowZoom,
                ToolType.HelpDeleteDrawingLayer,
                ToolType.HelpClearCanvas,
                ToolType.HelpLaserPenMode,
                ToolType.HelpPen,
                ToolType.HelpEraser,
                ToolType.HelpSize,
                ToolType.HelpShortCut,
                ToolType.HelpShowAsList
            )
        )

        // Leaves room at the bottom so the last card is not flush with the edge when scrolled to
        // the end.
        Spacer(modifier = Modifier.height(30.dp))
    }
}

/**
 * Both content and items are optional and independent. Passing both renders the text above the
 * list, and passing neither leaves only the title row.
 */
@Composable
fun HelpSection(
    title: String,
    icon: ImageVector,
    content: String? = null,
    items: List<ToolType>? = null
) {
    // The container uses surfaceVariant at 30% alpha, so the card only lightly tints whatever
    // background it sits on.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
        )
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The contentDescription is null because the title text beside the icon already
                // labels the section.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // This gap follows the title row whether or not any content or items follow it.
            Spacer(modifier = Modifier.height(15.dp))

            // When content is null the text is skipped, as in the long-press section.
            content?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // 显示工具项
            items?.forEach { itemType ->
                ToolProvider.getToolByType(itemType)?.let { tool ->
                    ToolIconView(
                        tool = tool,
                        onClick = {},
                        isSelected = false,
                        isShowProView = false,
                        displayMode = ToolDisplayMode.LIST
                    )
                }
                // This spacer is inside the loop but outside the let, so a ToolType that
                // ToolProvider cannot resolve still adds an 8dp gap with no icon. Each shown entry
                // has a no-op click and is never selected, so the list is display only.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}
