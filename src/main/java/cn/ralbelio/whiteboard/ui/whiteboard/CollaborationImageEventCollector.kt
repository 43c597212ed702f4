/*
 * Builds a flow collector that applies each incoming collaboration image event to the tools view
 * model's image states.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.realtime.CollaborationImageEvent
import cn.ralbelio.whiteboard.ui.tools.ToolsViewModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Upsert and Commit take the same path, each upserting one locked state; Replace swaps in a whole
 * list, and Remove drops a state by id.
 */
internal fun collaborationImageEventCollector(toolsViewModel: ToolsViewModel) =
    FlowCollector<CollaborationImageEvent> { event ->
        when (event) {
            is CollaborationImageEvent.Upsert -> toolsViewModel.upsertLockedCollaborationImageState(event.state)
            is CollaborationImageEvent.Commit -> toolsViewModel.upsertLockedCollaborationImageState(event.state)
            is CollaborationImageEvent.Replace -> toolsViewModel.replaceLockedCollaborationImageStates(event.states)
            is CollaborationImageEvent.Remove -> toolsViewModel.removeCollaborationImageState(event.id)
        }
    }
