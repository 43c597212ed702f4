/*
 * Collaboration link status: disconnected, connecting or connected.
 */
package cn.ralbelio.whiteboard.realtime

enum class CollaborationConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
