/*
 * Builds a flow collector that forwards each emitted scale and offset pair into the tools view
 * model's canvas transformation.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.ui.geometry.Offset

import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

import kotlinx.coroutines.flow.FlowCollector

internal fun canvasTransformCollector(toolsViewModel: ToolsViewModel) =
    FlowCollector<Pair<Float, Offset>> { (scale, offset) ->
        toolsViewModel.updateCanvasTransformation(scale, offset)
    }
