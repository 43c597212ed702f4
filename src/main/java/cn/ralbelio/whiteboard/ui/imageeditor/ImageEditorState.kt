/*
 * Holds one pasted image's placement and editing flags as an immutable value that is changed by
 * copy.
 */
package cn.ralbelio.whiteboard.ui.imageeditor

import android.net.Uri
import androidx.compose.ui.geometry.Offset
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import java.util.UUID

/**
 * Unless given, the id is a fresh random UUID and the image is 300 by 300 at the origin.
 */
data class ImageEditorState(
    val id: String = UUID.randomUUID().toString(),
    val uri: Uri,
    val position: Offset = Offset.Zero,
    val scale: Float = 1.0f,
    val width: Float = 300f,
    val height: Float = 300f,
    val rotation: Float = 0f,
    val flipX: Boolean = false,
    val aspectRatio: Float = 1.0f,
    val isLocked: Boolean = false,
    val isEditing: Boolean = false,
    val overlayTool: ToolType? = null,
    val scaleAnchor: ScaleAnchor = ScaleAnchor.TopLeft,
    val stableAnchor: Boolean = false,
)
