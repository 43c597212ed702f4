/*
 * Renders one page thumbnail for a lazy list row. The URI at index i is loaded asynchronously and
 * cropped to fill a fixed 52 by 72 dp rounded tile. The tile is overlaid with its page number.
 */
package cn.ralbelio.whiteboard.ui.scanner

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.ralbelio.whiteboard.R
import coil.compose.AsyncImage

class IndexedItemContent(
    private val items: List<Uri>
) {
    // Page thumbnail with a 1-based page number badge in the bottom-end corner
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws IndexOutOfBoundsException when i is outside items, so callers must pass an index
        // within the list.
        val uri = items[i]
        // Index 0 shows as page 1, so the badge and the content description both use human
        // numbering.
        val pageNumber = i + 1
        Box(
            modifier = Modifier
                .size(52.dp, 72.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.16f)),
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn before the Text so the badge sits on top, and Crop fills the tile without
            // letterboxing.
            AsyncImage(
                model = uri,
                contentDescription = stringResource(R.string.scanner_page_thumbnail, pageNumber),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Rounding only the top-start corner makes the badge a tab inside the tile's clipped
            // corner, and the 0xAA alpha leaves the image faintly visible beneath.
            Text(
                text = pageNumber.toString(),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .background(Color(0xAA000000), RoundedCornerShape(topStart = 6.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
