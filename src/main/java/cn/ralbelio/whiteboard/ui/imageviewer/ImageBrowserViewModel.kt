/*
 * Loads image items for a chosen source through ImageResourceManager, groups them with
 * ImageDataConverter, and publishes the result as an ImageBrowserUiState StateFlow for the UI to
 * observe. A refresh reuses the source type stored by a successful loadResource, so it does
 * nothing before one. All work runs in viewModelScope, so clearCurrentResources stops every
 * pending load, and cancellation is rethrown rather than shown as an error. Single bitmaps are
 * handed back through a callback run on the main dispatcher.
 */
package cn.ralbelio.whiteboard.ui.imageviewer

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class ImageBrowserViewModel @Inject constructor(
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * Every change goes through update, so each coroutine applies its copy atomically and does not
     * overwrite a concurrent change made by another.
     */
    private val _uiState = MutableStateFlow(ImageBrowserUiState())
    val uiState: StateFlow<ImageBrowserUiState> = _uiState.asStateFlow()

    private val converter = ImageDataConverter()

    /**
     * The manager is built only on the first load or image request.
     */
    private val resourceManager by lazy { ImageResourceManager(context, converter) }

    fun clearCurrentResources() {
        // Cancels every coroutine launched here, image loads included, while the scope itself
        // stays usable for later launches.
        viewModelScope.coroutineContext.cancelChildren()
    }

    fun loadResource(sourceType: SourceType) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                val imageItems = resourceManager.getImageItems(sourceType)
                val groupedItems = converter.groupItems(imageItems)

                // With no items, groupedItems is empty and the selected main group becomes "".
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        sourceType = sourceType,
                        allGroups = groupedItems,
                        selectedMainGroup = groupedItems.firstOrNull()?.mainGroup ?: "",
                        error = null
                    )
                }
            } catch (e: Exception) {
                // Rethrown so a cancel from clearCurrentResources ends the coroutine quietly
                // instead of setting an error message.
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Failed to load resources: ${e.message}"
                    )
                }
            }
        }
    }

    fun refreshCurrentResource() {
        // sourceType is set only by a successful loadResource, so until then this call does
        // nothing.
        _uiState.value.sourceType?.let { sourceType ->
            viewModelScope.launch {
                _uiState.update { it.copy(isLoading = true) }
                try {
                    // forceRefresh bypasses whatever the manager already holds for this source.
                    val jsonItems = resourceManager.getImageItems(sourceType, forceRefresh = true)
                    val groupedItems = converter.groupItems(jsonItems)

                    _uiState.update { currentState ->
                        currentState.copy(
                            isLoading = false,
                            allGroups = groupedItems,
                            // Keep the current selection if it still exists, otherwise fall back to the first group
                            selectedMainGroup = if (currentState.selectedMainGroup in groupedItems.map { it.mainGroup }) {
                                currentState.selectedMainGroup
                            } else {
                                // For example, if the selection was "B" and the new groups are "A"
                                // and "C", the selection moves to "A".
                                groupedItems.firstOrNull()?.mainGroup ?: ""
                            },
                            error = null
                        )
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = "ImageResourceManager Failed to refresh resources: ${e.message}"
                        )
                    }
                }
            }
        }
    }

    fun selectMainGroup(mainGroup: String) {
        // The name is stored as given and is not checked against allGroups.
        _uiState.update { it.copy(selectedMainGroup = mainGroup) }
    }

    fun loadImage(item: UnifiedImageItem, onImageLoaded: (Bitmap) -> Unit) {
        viewModelScope.launch {
            try {
                ensureActive()

                val bitmap = resourceManager.loadImage(item)
                // The callback runs on the main thread, and the second ensureActive drops the
                // bitmap if the coroutine was cancelled during the load.
                withContext(Dispatchers.Main) {
                    ensureActive()

                    // A null bitmap means the callback never runs, so the caller gets no signal.
                    if (bitmap != null) {
                        onImageLoaded(bitmap)
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged here and leave the UI state unchanged.
                Log.e("ImageBrowserViewModel", "Error loading image: ${e.message}")
            }
        }
    }

    /**
     * Loads one tile's bitmap for [UnifiedImageItem.loadImg]: [model] is the item's image URL; the
     * bitmap comes from the image cache under filesDir, else from the network (and is cached).
     */
    suspend fun loadAsset(model: String, width: Int, cutType: Int, item: UnifiedImageItem): Bitmap? =
        resourceManager.loadImage(item)
}
