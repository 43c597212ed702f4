/*
 * Names the stroke operations that a sync message can carry.
 */
package cn.ralbelio.whiteboard.realtime

import com.google.gson.annotations.SerializedName

enum class DrawingAction(
    val rawValue: String,
) {
    /**
     * Gson reads and writes each constant by the same string that rawValue holds.
     */
    @SerializedName("addStrokes")
    ADD_STROKES("addStrokes"),

    @SerializedName("removeStrokes")
    REMOVE_STROKES("removeStrokes"),

    @SerializedName("moveStrokes")
    MOVE_STROKES("moveStrokes"),

    @SerializedName("clearStrokes")
    CLEAR_STROKES("clearStrokes"),
}
