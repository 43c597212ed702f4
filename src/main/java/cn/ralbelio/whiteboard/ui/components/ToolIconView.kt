/*
 * Draws one whiteboard tool as a tappable tile, either as a bare icon in a grid or as a row with
 * icon, name and description in a list. ToolIconView picks the layout from displayMode and passes
 * its arguments on. Both layouts build the same white, shaped tile whose shadow takes the tool's
 * color, then choose how to draw the icon from the kind of tool.icon. Grid mode hands the icon to
 * GridToolIconContent, while list mode draws its own variant inline, with small differences in
 * scale, shape and tint. Pro and selection badges are added last, over the grid tile or at the end
 * of the list row.
 */
package cn.ralbelio.whiteboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Rectangle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.ui.tools.data.Tool
import cn.ralbelio.whiteboard.ui.tools.data.ToolCategory
import cn.ralbelio.whiteboard.ui.tools.data.ToolIcon

/**
 * maxSize sets the tile width and iconSize the size of vector icons only, since every other icon
 * kind fills the tile instead.
 */
@Composable
fun ToolIconView(
    tool: Tool,
    onClick: () -> Unit,
    maxSize: Dp = 32.dp,
    iconSize: Dp = 26.dp,
    isSelected: Boolean = false,
    isShowProView: Boolean = false,
    displayMode: ToolDisplayMode = ToolDisplayMode.GRID,
    onLongClick: (() -> Unit)? = null
) {
    // GRID_SELECTED is the grid with the selection shown through isSelected.
    when (displayMode) {
        ToolDisplayMode.GRID, ToolDisplayMode.GRID_SELECTED -> {
            GridToolIconView(tool, onClick, maxSize, iconSize, isSelected, isShowProView, onLongClick)
        }

        // onLongClick is not passed on here, so a long press has no effect in LIST mode and only
        // the grid modes support it.
        ToolDisplayMode.LIST -> {
            ListToolIconView(tool, onClick, maxSize, iconSize, isSelected, isShowProView)
        }
    }
}

@Composable
private fun GridToolIconView(
    tool: Tool,
    onClick: () -> Unit,
    maxSize: Dp = 32.dp,
    iconSize: Dp = 26.dp,
    isSelected: Boolean = false,
    isShowProView: Boolean,
    onLongClick: (() -> Unit)?
) {

    // Circle tools get a 1:1 tile, and other tools get a 0.8 width-to-height tile with 4 dp
    // corners. With the default maxSize of 32 dp, that tile is 32 dp wide and 40 dp tall.
    val shape: RoundedCornerShape = if (tool.isCircle) CircleShape else RoundedCornerShape(4.dp)
    val ratio = if (tool.isCircle) 1.0f else 0.8f
    // The outer Box holds both the tile and the badges, so the badges overlay the tile without
    // being cut by its clip.
    Box(contentAlignment = Alignment.TopStart) {
        // Modifier order matters here: the shadow is drawn around the shape first, then the white
        // fill, and the clip last keeps the icon inside the shape. For white tools and ColorBG
        // tools the shadow uses black instead of tool.color, because a white shadow would not
        // stand out from the tile's own white fill.
        Box(
            modifier = Modifier
                .width(maxSize)
                .aspectRatio(ratio)
                .shadow(
                    elevation = 4.dp,
                    shape = shape,
                    ambientColor = if (tool.color == Color.White || tool.category == ToolCategory.ColorBG) {
                        Color.Black
                    } else {
                        tool.color
                    },
                    spotColor = if (tool.color == Color.White || tool.category == ToolCategory.ColorBG) {
                        Color.Black
                    } else {
                        tool.color
                    }
                )
                .background(Color.White, shape)
                .clip(shape),
            contentAlignment = Alignment.TopStart
        ) {
            // Exactly one of the two branches below renders, since they test onLongClick for
            // non-null and for null. With a long-click handler, combinedClickable takes both
            // gestures on a plain Box that centres the icon.
            if (onLongClick != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .combinedClickable(
                            onLongClick = onLongClick,
                            onClick = onClick
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    GridToolIconContent(tool, iconSize)
                }
            }

            // Without a long-click handler, an IconButton handles the tap and fills the whole
            // tile.
            if (onLongClick == null) {
                IconButton(onClick = onClick, modifier = Modifier.fillMaxSize()) {
                    GridToolIconContent(tool, iconSize)
                }
            }
        }
        // ProView sits at the outer Box's default top-start corner.
        if (isShowProView) ProView()
        // The badge is shifted 4 dp right and 10 dp up from the top-end corner, so it sits partly
        // outside the tile.
        if (isSelected) SelectedView(modifier = Modifier.align(Alignment.TopEnd).offset(4.dp, -10.dp))
    }

}

@Composable
private fun GridToolIconContent(tool: Tool, iconSize: Dp) {
    // Only vector icons are sized by iconSize, while resource, color and fallback icons fill the
    // tile. Any other icon kind falls back to a filled rectangle with the fixed description
    // "White" instead of the tool's own text.
    when (val icon = tool.icon) {
        is ToolIcon.Vector -> {
            Icon(
                imageVector = icon.imageVector,
                contentDescription = stringResource(tool.descriptionResId),
                modifier = Modifier.size(iconSize),
                tint = tool.tintColor
            )
        }

        is ToolIcon.Resource -> {
            Icon(
                painter = painterResource(icon.resId),
                contentDescription = stringResource(tool.descriptionResId),
                modifier = Modifier.fillMaxSize(),
                tint = tool.tintColor
            )
        }

        is ToolIcon.ColorResource -> {
            Icon(
                Icons.Default.Circle,
                contentDescription = stringResource(tool.descriptionResId),
                modifier = Modifier.fillMaxSize(),
                tint = tool.tintColor,
            )
        }

        else -> {
            Icon(
                Icons.Default.Rectangle,
                contentDescription = "White",
                modifier = Modifier.fillMaxSize(),
                tint = tool.tintColor,
            )

        }
    }
}

@Composable
private fun ListToolIconView(
    tool: Tool,
    onClick: () -> Unit,
    maxSize: Dp = 32.dp,
    iconSize: Dp = 26.dp,
    isSelected: Boolean = false,
    isShowProView: Boolean
) {
    // Uses the same shape and ratio rule as the grid tile.
    val shape: RoundedCornerShape = if (tool.isCircle) CircleShape else RoundedCornerShape(4.dp)
    val ratio = if (tool.isCircle) 1.0f else 0.8f

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The selection tint is green at 3% alpha behind the whole row. background and clickable
        // come before padding, so both the tint and the click area include the 8 dp padding.
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) Color.Green.copy(alpha = 0.03f) else Color.Transparent,
                    RoundedCornerShape(4.dp)
                )
                .clickable { onClick() }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Repeats the grid's black-or-tool-color shadow rule with a lower 2 dp elevation.
            Box(
                modifier = Modifier
                    .size(maxSize)
                    .aspectRatio(ratio)
                    .shadow(
                        elevation = 2.dp,
                        shape = shape,
                        ambientColor = if (tool.color == Color.White || tool.category == ToolCategory.ColorBG) {
                            Color.Black
                        } else {
                            tool.color
                        }, spotColor = if (tool.color == Color.White || tool.category == ToolCategory.ColorBG
                        ) {
                            Color.Black
                        } else {
                            tool.color
                        }
                    )
                    .background(Color.White, shape)
                    .clip(shape), contentAlignment = Alignment.TopStart
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // This differs from GridToolIconContent in three ways. Vector icons are scaled
                    // by 0.8 without changing their layout size, so the 26 dp default draws at
                    // about 20.8 dp. Color icons draw a rectangle instead of a circle. The
                    // fallback is tinted with ColorSpace.defaultIconColor rather than
                    // tool.tintColor.
                    when (val icon = tool.icon) {
                        is ToolIcon.Vector -> {
                            Icon(
                                imageVector = icon.imageVector,
                                contentDescription = stringResource(tool.descriptionResId),
                                modifier = Modifier
                                    .size(iconSize)
                                    .scale(0.8f),
                                tint = tool.tintColor
                            )
                        }

                        is ToolIcon.Resource -> {
                            Icon(
                                painter = painterResource(icon.resId),
                                contentDescription = stringResource(tool.descriptionResId),
                                modifier = Modifier.fillMaxSize(),
                                tint = tool.tintColor
                            )
                        }

                        is ToolIcon.ColorResource -> {
                            Icon(
                                Icons.Default.Rectangle,
                                contentDescription = stringResource(tool.descriptionResId),
                                modifier = Modifier.fillMaxSize(),
                                tint = tool.tintColor,
                            )
                        }

                        else -> Icon(
                            Icons.Default.Rectangle,
                            contentDescription = "White",
                            modifier = Modifier.fillMaxSize(),
                            tint = ColorSpace.defaultIconColor,
                        )
                    }
                }
            }

            // weight(1f) gives the text column all width left over after the tile and badges. This
            // keeps the badges at the row's end, and long text is cut with an ellipsis rather than
            // pushing them out.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
                    verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The name is limited to one line and the description below it to two, and both
                // end with an ellipsis when cut.
                Text(
                    text = stringResource(tool.nameResId),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
                Spacer(Modifier.height(1.dp))
                Text(
                    text = stringResource(tool.descriptionResId),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            if (isShowProView) ProView()
            // In the list the badge takes its place in the Row after the text, with no offset.
            if (isSelected) SelectedView(modifier = Modifier)
        }
    }
}
