/*
 * Lists the three camera permission states, exposed in declaration order through allCases.
 */
package evvirel.videodelay.domain

enum class CameraPermission {
    undetermined,

    granted,

    denied;

    companion object {
        val allCases: List<CameraPermission> = entries
    }
}
