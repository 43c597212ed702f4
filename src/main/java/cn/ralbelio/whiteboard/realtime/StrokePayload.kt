/*
 * Describes one stroke using serializable point and color payloads.
 */
package cn.ralbelio.whiteboard.realtime

data class StrokePayload(
    val points: List<StrokePointPayload>,
    val color: ColorComponentsPayload,
    val inkType: String,
    val creationTimestamp: Double,
)
