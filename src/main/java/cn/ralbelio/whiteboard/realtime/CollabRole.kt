/*
 * Participant roles in a collaboration session, each with a lowercase raw string.
 */
package cn.ralbelio.whiteboard.realtime

enum class CollabRole(val rawValue: String) {
    HOST("host"),
    EDITOR("editor"),
    VIEWER("viewer"),
}
