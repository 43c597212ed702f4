/*
 * Pairs a room ID with whether the invite allows editing.
 */
package cn.ralbelio.whiteboard.realtime

data class DecodedInvite(
    val roomId: String,
    val isEditable: Boolean,
)
