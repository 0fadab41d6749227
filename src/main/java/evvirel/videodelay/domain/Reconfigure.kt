/*
 * Bundles optional mode, size, frame-rate and bitrate values, each defaulting to null.
 */
package evvirel.videodelay.domain

data class Reconfigure(
    val mode: Mode? = null,
    val width: Long? = null,
    val height: Long? = null,
    val fps: Long? = null,
    val bitrate: Long? = null,
)
