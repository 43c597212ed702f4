/*
 * Shared constants and conversions between the canvas' Compose types and the collaboration wire
 * payloads, plus a string key for telling strokes apart.
 */
package cn.ralbelio.whiteboard.realtime

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

const val COLLAB_PROTOCOL_VERSION = 2
const val COLLAB_PLATFORM = "android"
/**
 * A decoded invite code must start with this prefix, and CollabInviteCodec places it as the first
 * |-separated field.
 */
const val INVITE_IDENTIFY_KEY = "WHITEBOARD_INVITE_"

fun Color.toPayload() = ColorComponentsPayload(
    red = red.toDouble(),
    green = green.toDouble(),
    blue = blue.toDouble(),
    alpha = alpha.toDouble(),
)

/**
 * Incoming components are clamped to 0..1, while the outgoing ones from Color.toPayload are sent
 * unclamped.
 */
fun ColorComponentsPayload.toComposeColor(): Color = Color(
    red = red.toFloat().coerceIn(0f, 1f),
    green = green.toFloat().coerceIn(0f, 1f),
    blue = blue.toFloat().coerceIn(0f, 1f),
    alpha = alpha.toFloat().coerceIn(0f, 1f),
)

/**
 * A locally drawn stroke in wire form; every point carries the stroke width and the colour's alpha.
 */
fun LocalStrokeSnapshot.toPayload() = StrokePayload(
    points = points.map { point ->
        StrokePointPayload(
            x = point.x.toDouble(),
            y = point.y.toDouble(),
            sizeWidth = strokeWidth.toDouble(),
            sizeHeight = strokeWidth.toDouble(),
            opacity = color.alpha.toDouble(),
            force = 1.0,
            azimuth = 0.0,
            altitude = Math.PI / 2,
            timeOffset = 0.0,
        )
    },
    color = color.toPayload(),
    inkType = "pen",
    creationTimestamp = creationTimestampSeconds,
)

/**
 * A remote stroke in the canvas' form; the width is the first point's sizeWidth.
 */
fun StrokePayload.toLocalStrokeSnapshot() = LocalStrokeSnapshot(
    points = points.map { Offset(it.x.toFloat(), it.y.toFloat()) },
    color = color.toComposeColor(),
    strokeWidth = (points.firstOrNull()?.sizeWidth ?: 1.0).toFloat(),
    creationTimestampSeconds = creationTimestamp,
)

/**
 * Locale.US keeps the decimal separator a dot, so keys built on devices with different locales
 * still match.
 */
private fun formatSixDecimals(value: Double): String = String.format(java.util.Locale.US, "%.6f", value)

/**
 * The key uses only the timestamp, the colour and the point count. A stroke at 1.5 in opaque red
 * with 3 points gives 1.500000|1.000000|0.000000|0.000000|1.000000|3, and two strokes that differ
 * only in point positions share that key.
 */
fun StrokePayload.signatureKey(): String = buildString {
    append(formatSixDecimals(creationTimestamp))
    append("|")
    append(formatSixDecimals(color.red))
    append("|")
    append(formatSixDecimals(color.green))
    append("|")
    append(formatSixDecimals(color.blue))
    append("|")
    append(formatSixDecimals(color.alpha))
    append("|")
    append(points.size)
}
