/*
 * Holds a capture format's pixel width, height and frame rate as value-compared longs.
 */
package evvirel.videodelay.domain

data class CaptureFormat(val width: Long, val height: Long, val fps: Long)
