/*
 * Shows an image browser in a modal bottom sheet and passes the chosen bitmap, its source type and
 * the pro flag back to the caller. ImageBrowserBottomSheet wraps ImageBrowserContent, which gets
 * an ImageBrowserViewModel from Hilt and hands it, with the source type and callback, to
 * ImageBrowser.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageBrowserBottomSheet(
    sourceType: SourceType,
    onImageSelected: (Bitmap, SourceType, isPro: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissing the sheet by swipe or outside tap is reported only through onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 40.dp)
        ) {
            ImageBrowserContent(sourceType, onImageSelected)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageBrowserContent(
    sourceType: SourceType,
    onImageSelected: (Bitmap, SourceType, isPro: Boolean) -> Unit
) {
    // The view model is scoped to the nearest ViewModelStoreOwner, so it outlives recomposition.
    val viewModel: ImageBrowserViewModel = hiltViewModel()
    
    ImageBrowser(
        viewModel = viewModel,
        sourceType = sourceType,
        onImageSelected = onImageSelected
    )
}
