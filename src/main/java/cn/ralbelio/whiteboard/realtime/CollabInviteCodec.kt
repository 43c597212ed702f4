/*
 * Turns a room id and an edit flag into a Base64 invite code and back. Decode reports any
 * malformed code as a failed Result instead of throwing.
 */
package cn.ralbelio.whiteboard.realtime

import android.util.Base64
import kotlin.Result
import kotlin.text.Charsets

object CollabInviteCodec {

    fun encode(roomId: String, isEditable: Boolean): String {
        val raw = "$INVITE_IDENTIFY_KEY|$roomId|${if (isEditable) 1 else 0}"
        return Base64.encodeToString(raw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    fun decode(inviteCode: String): Result<DecodedInvite> = runCatching {
        val decoded = Base64.decode(inviteCode.trim(), Base64.DEFAULT).toString(Charsets.UTF_8)
        require(decoded.startsWith(INVITE_IDENTIFY_KEY)) { "invalid_invite_code" }

        // Fields are joined with |, so a room id that contains | splits into more than three parts
        // and is rejected.
        val parts = decoded.split("|")
        require(parts.size == 3) { "invite_code_format_error" }

        val roomId = parts[1].takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("invite_room_id_empty")
        val editable = parts[2] == "1"
        DecodedInvite(roomId = roomId, isEditable = editable)
    }
}
