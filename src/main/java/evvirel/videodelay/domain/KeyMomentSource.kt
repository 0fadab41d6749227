/*
 * Lists two key-moment sources, picture and sound, with no attached data.
 */
package evvirel.videodelay.domain

enum class KeyMomentSource {
    picture,
    sound,
}
