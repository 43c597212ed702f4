/*
 * Holds one sampled stroke point's position, size, opacity, force, pen angles and time offset.
 */
package cn.ralbelio.whiteboard.realtime

data class StrokePointPayload(
    val x: Double,
    val y: Double,
    val sizeWidth: Double,
    val sizeHeight: Double,
    val opacity: Double,
    val force: Double,
    val azimuth: Double,
    val altitude: Double,
    val timeOffset: Double
)
