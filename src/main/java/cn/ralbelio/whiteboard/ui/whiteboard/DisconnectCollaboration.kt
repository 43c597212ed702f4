/*
 * Exposes the collaboration manager's disconnect as a no-argument function value that callers can
 * invoke directly.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import cn.ralbelio.whiteboard.realtime.CollaborationManager

internal class DisconnectCollaboration(
	private val collaborationManager: CollaborationManager,
) : () -> Unit {
	override fun invoke() {
		collaborationManager.disconnect()
	}
}
