/*
 * Builds the content of an export dialog for a whiteboard document, with headed sections for the
 * current page, the whole file and cloud collaboration. ExportDialog lays out a scrolling column
 * and places one ExportOption card per action. Each card only forwards its tap to the callback it
 * was given, so all exporting, sharing and closing happen in the caller. Every action callback
 * defaults to an empty lambda, so a card whose callback is omitted does nothing when tapped. The
 * whole-file section appears only when showEntireFileExportSection is true.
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
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ralbelio.whiteboard.R
import cn.ralbelio.whiteboard.ui.components.DialogTitleBar
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.util.DisplayUtils

@Composable
fun ExportDialog(
    onDismiss: () -> Unit,
    onExportCurrentPageAsImage: () -> Unit = {},
    onExportCurrentPageAsPdf: () -> Unit = {},
    onShareCurrentPageAsImage: () -> Unit = {},
    onExportAllPagesAsImages: () -> Unit = {},
    onExportAllPagesAsPdf: () -> Unit = {},
    onShareAllPagesAsPdf: () -> Unit = {},
    onCloudCollaborate: () -> Unit = {},
    showEntireFileExportSection: Boolean = true,
) {
    // Width and height are fractions computed by DisplayUtils from the current context, with 0.90f
    // passed to the height call. Because verticalScroll comes after fillMaxHeight, the scroll area
    // is bounded by that height, and the options scroll once they no longer fit.
    // rememberScrollState keeps the scroll position across recompositions.
    Column(
        modifier =
            Modifier
                .fillMaxWidth(DisplayUtils.widthFraction(LocalContext.current))
                .fillMaxHeight(DisplayUtils.heightFraction(LocalContext.current, 0.90f))
                .padding(horizontal = 15.dp, vertical = 0.dp)
                .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The title bar is the only place in this composable that calls onDismiss. Tapping an
        // option does not close the dialog unless the caller's callback does so itself.
        DialogTitleBar(
            title = stringResource(R.string.export_file),
            onDismiss = onDismiss,
        )

        Spacer(modifier = Modifier.height(15.dp))

        // Each section heading uses the same 20sp size and onSurfaceVariant colour, so the three
        // headings look alike.
        Text(
            text = stringResource(R.string.current_page_export),
            fontSize = 20.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Options appear top to bottom in the order they are called here. Each option's title also
        // serves as its icon's content description.
        ExportOption(
            icon = Icons.Filled.Image,
            title = stringResource(R.string.save_as_image_to_album),
            description = stringResource(R.string.save_current_page_as_png),
            onClick = onExportCurrentPageAsImage,
        )

        ExportOption(
            icon = Icons.Filled.InsertDriveFile,
            title = stringResource(R.string.save_as_pdf_to_folder),
            description = stringResource(R.string.save_current_page_as_pdf),
            onClick = onExportCurrentPageAsPdf,
        )

        ExportOption(
            icon = Icons.Filled.Share,
            title = stringResource(R.string.share_as_image),
            description = stringResource(R.string.share_current_page_as_png),
            onClick = onShareCurrentPageAsImage,
        )

        // When the flag is false, this block adds nothing: no spacer, heading or whole-file
        // options. The current-page options are then followed directly by the 15dp spacer before
        // the cloud heading.
        if (showEntireFileExportSection) {
            Spacer(modifier = Modifier.height(15.dp))

            Text(
                text = stringResource(R.string.export_entire_file),
                fontSize = 20.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            ExportOption(
                icon = Icons.Filled.PhotoLibrary,
                title = stringResource(R.string.save_all_as_images_to_album),
                description = stringResource(R.string.export_all_pages_as_png),
                onClick = onExportAllPagesAsImages,
            )

            ExportOption(
                icon = Icons.Filled.FileCopy,
                title = stringResource(R.string.save_all_as_pdf_to_folder),
                description = stringResource(R.string.export_all_pages_as_pdf),
                onClick = onExportAllPagesAsPdf,
            )

            ExportOption(
                icon = Icons.Filled.Share,
                title = stringResource(R.string.share_as_pdf),
                description = stringResource(R.string.share_all_pages_as_pdf),
                onClick = onShareAllPagesAsPdf,
            )
        }

        // This spacer is added whether or not the whole-file section is shown, so the cloud
        // heading always has the same gap above it.
        Spacer(modifier = Modifier.height(15.dp))

        Text(
            text = stringResource(R.string.cloud_share),
            fontSize = 20.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        ExportOption(
            icon = Icons.Filled.Groups,
            title = stringResource(R.string.collaborate),
            description = stringResource(R.string.collaborate_realtime_desc),
            onClick = onCloudCollaborate,
        )

        // The 35dp spacer at the end adds extra room below the last card when scrolled to the
        // bottom.
        Spacer(modifier = Modifier.height(35.dp))
    }
}

/**
 * Draws one tappable card with an icon on the left and a title above a description on the right.
 * Its only interaction is calling onClick.
 */
@Composable
private fun ExportOption(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // Surface takes onClick, so the whole card is the touch target. The 8dp vertical padding sits
    // in the modifier passed to Surface, outside the rounded background, so adjacent cards are
    // separated by 16dp. The fill is surfaceVariant at half alpha.
    Surface(
        onClick = onClick,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Row(
            modifier =
                Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is fixed at 32dp and tinted with ColorSpace.clickEnableColor rather than a
            // theme colour, so it does not follow colour-scheme changes the way the texts do.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(32.dp),
                tint = ColorSpace.clickEnableColor,
            )
            // A 16dp gap separates the icon from the text column.
            Spacer(modifier = Modifier.width(16.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is 16sp medium weight and the description 14sp in a muted colour, so
                // the title stands out.
                Text(
                    text = title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = description,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
