/*
 * Renders a two-level image picker: a scrollable row of main-group tabs with a refresh button, and
 * below it one titled grid section per subgroup of the selected main group. All data comes from
 * ImageBrowserViewModel.uiState. The screen loads a resource for the given source type, forwards
 * tab and refresh clicks, and asks the view model to load a full image when a cell is tapped. Each
 * grid cell fetches its own thumbnail in the view model's coroutine scope and shows a spinner, the
 * bitmap or a broken-image icon. Small private classes implement the composable function types the
 * lazy list and grid call, and the selection callback attaches the source type and the item's Pro
 * flag to the chosen bitmap.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewModelScope
import cn.ralbelio.whiteboard.ui.components.ProView
import cn.ralbelio.whiteboard.ui.theme.ColorSpace
import cn.ralbelio.whiteboard.util.DisplayUtils
import kotlinx.coroutines.launch

/**
 * Shows only a spinner while uiState.isLoading is true; otherwise it shows the tab row and the
 * sections of whichever group matches selectedMainGroup, with any error text above either.
 */
@Composable
fun ImageBrowser(
    viewModel: ImageBrowserViewModel = hiltViewModel(),
    sourceType: SourceType,
    onImageSelected: (bitmap: Bitmap, sourceType: SourceType, isPro: Boolean) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()

    // 使用 DisposableEffect 来管理资源生命周期
    DisposableEffect(sourceType) {
        // Runs on first composition and again each time sourceType differs from the previous key,
        // so switching sources reloads the groups through the view model.
        viewModel.loadResource(sourceType)
        // When sourceType changes, Compose disposes the old effect before running the new one, so
        // the current resources are always released before the next loadResource.
        ImageBrowserDisposeEffect(viewModel)
    }

    // Width and height are fractions of the display as computed by DisplayUtils, with 0.9f passed
    // for the height.
    Column(
        modifier = Modifier
            .fillMaxWidth(DisplayUtils.widthFraction(LocalContext.current))
            .fillMaxHeight(DisplayUtils.heightFraction(LocalContext.current, 0.9f))
            .padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 显示错误信息
        uiState.error?.let { error ->
            Text(
                text = error,
                color = Color.Red,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            )
        }

        // 使用 isLoading 字段显示进度指示器
        if (uiState.isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // 主Group菜单
            MainGroupMenu(
                allGroups = uiState.allGroups,
                selectedMainGroup = uiState.selectedMainGroup,
                onMainGroupSelected = viewModel::selectMainGroup,
                onRefreshClicked = { viewModel.refreshCurrentResource() }
            )

            // 子Group内容
            val currentMainGroup = uiState.allGroups.find {
                // Matches by name; when no group carries that name, currentMainGroup is null and
                // the content area gets an empty map, so no sections are drawn.
                it.mainGroup == uiState.selectedMainGroup
            }

            // Each tap builds a fresh ImageSelectedCallback holding this composition's sourceType;
            // whatever bitmap the view model passes to its invoke reaches onImageSelected.
            SubGroupsContent(
                subGroups = currentMainGroup?.subGroups ?: emptyMap(),
                onImageClicked = { item: UnifiedImageItem ->
                    // The bitmap goes out with the browser's source type and the item's Pro flag.
                    viewModel.loadImage(item, ImageSelectedCallback(onImageSelected, sourceType, item))
                },
                viewModel = viewModel,
            )
        }
    }
}

/**
 * The refresh button comes first, then one tab per group in list order; a tab is highlighted when
 * its name equals selectedMainGroup, so two groups with the same name would both light up.
 */
@Composable
fun MainGroupMenu(
    allGroups: List<GroupedImageItems>,
    selectedMainGroup: String,
    onMainGroupSelected: (String) -> Unit,
    onRefreshClicked: () -> Unit,
) {
    // horizontalScroll lets the row extend past the screen width when there are many groups
    // instead of squeezing the tabs.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 刷新按钮
        IconButton(onClick = onRefreshClicked) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Refresh",
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        allGroups.forEach { group ->
            MainGroupTab(
                name = group.mainGroup,
                isSelected = group.mainGroup == selectedMainGroup,
                onClick = { onMainGroupSelected(group.mainGroup) }
            )
        }
    }
}

@Composable
fun MainGroupTab(
    name: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // clip precedes background so the fill follows the rounded shape, and clickable precedes
    // padding so the padded area also takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isSelected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surface
            )
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = name,
            color = if (isSelected) Color.White
            else MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
fun SubGroupsContent(
    subGroups: Map<String, List<UnifiedImageItem>>,
    onImageClicked: (UnifiedImageItem) -> Unit,
    viewModel: ImageBrowserViewModel,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Adds one lazy item per map entry in the map's iteration order; no keys are given, so
        // sections are identified by position.
        subGroups.forEach { (subGroup, items) ->
            item { SubGroupSectionItem(subGroup, items, onImageClicked, viewModel)(this) }
        }
    }
}

@Composable
fun SubGroupSection(
    subGroup: String,
    items: List<UnifiedImageItem>,
    onImageClicked: (UnifiedImageItem) -> Unit,
    viewModel: ImageBrowserViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 子Group标题
        Text(
            text = subGroup,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // A same-direction lazy grid nested in the LazyColumn must not receive an unbounded
        // height, which Compose rejects; heightIn(max = 1024.dp) supplies that bound, and rows
        // past it scroll inside the grid. Adaptive(96.dp) with 8dp spacing fits floor((width + 8)
        // / 104) columns, e.g. 3 on a 320dp row.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 96.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 1024.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Indices run from 0 to items.size - 1, so SubGroupItemContent can index the list
            // directly.
            items(items.size) { index -> SubGroupItemContent(items, onImageClicked, viewModel)(this, index) }
        }

        // Group版权信息（可选）
        if (items.isNotEmpty()) {
            Text(
                text = items.first().copyright,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

@Composable
fun ImageItem(
    item: UnifiedImageItem,
    onClick: () -> Unit,
    viewModel: ImageBrowserViewModel,
) {
    // These states are remembered per cell slot without a key, so they survive an item change; the
    // effect below resets the flags whenever imageUrl changes.
    val imageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val hasError = remember { mutableStateOf(false) }
    DisposableEffect(item.imageUrl) {
        isLoading.value = true
        hasError.value = false
        // viewModelScope outlives this composable, so the job is handed to the disposal result
        // returned below, which Compose runs when the cell leaves composition or imageUrl changes.
        val loadJob = viewModel.viewModelScope.launch {
            // loadImg receives a loader that forwards its chosen model, width and cutType to
            // viewModel.loadAsset along with this item, and returns the bitmap or null.
            item.loadImg { model, width, cutType ->
                viewModel.loadAsset(model, width, cutType, item)
            }.also {
                imageBitmap.value = it
                isLoading.value = false
                // A null result leaves imageBitmap null; the when below shows the broken-image
                // icon by checking imageBitmap, not hasError.
                hasError.value = it == null
            }
        }
        ImageItemDisposeEffect(loadJob)
    }
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (item.showBackground) Color.White else ColorSpace.defaultBGColor
            )
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                shape = RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
            .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner branch comes first, so a bitmap left from a previous imageUrl stays hidden
        // while the new one loads.
        when {
            isLoading.value -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            }

            imageBitmap.value != null -> {
                // The !! holds because the branch condition just read the same state;
                // contentDescription falls back to item.name when note is empty.
                Image(
                    bitmap = imageBitmap.value!!.asImageBitmap(),
                    contentDescription = item.note.ifEmpty { item.name },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            else -> {
                Icon(
                    imageVector = Icons.Default.BrokenImage,
                    contentDescription = "Failed to load",
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
        // Placed after the content so the Pro badge draws on top of the thumbnail in the top-end
        // corner.
        if (item.isPro) {
            Box(modifier = Modifier.align(Alignment.TopEnd)) {
                ProView()
            }
        }
    }
}

/**
 * Passes the bound source type and item.isPro along with each selected bitmap.
 */
private class ImageSelectedCallback(
    private val onImageSelected: (Bitmap, SourceType, Boolean) -> Unit,
    private val sourceType: SourceType,
    private val item: UnifiedImageItem
) : (Bitmap) -> Unit {
    /**
     * item.isPro is read when the view model calls invoke, not when the callback is built.
     */
    override fun invoke(bitmap: Bitmap) {
        onImageSelected(
            bitmap,
            sourceType,
            item.isPro
        )
    }
}

/**
 * Lets a LazyColumn item call SubGroupSection as a function of its LazyItemScope; only the stored
 * fields are passed on.
 */
private class SubGroupSectionItem(
    private val subGroup: String,
    private val items: List<UnifiedImageItem>,
    private val onImageClicked: (UnifiedImageItem) -> Unit,
    private val viewModel: ImageBrowserViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        SubGroupSection(
            subGroup = subGroup,
            items = items,
            onImageClicked = onImageClicked,
            viewModel = viewModel
        )
    }
}

/**
 * Turns a grid index from items(items.size) into an ImageItem whose click reports that same item
 * to onImageClicked.
 */
private class SubGroupItemContent(
    private val items: List<UnifiedImageItem>,
    private val onImageClicked: (UnifiedImageItem) -> Unit,
    private val viewModel: ImageBrowserViewModel
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val item = items[index]
        ImageItem(
            item = item,
            onClick = { onImageClicked(item) },
            viewModel = viewModel
        )
    }
}
