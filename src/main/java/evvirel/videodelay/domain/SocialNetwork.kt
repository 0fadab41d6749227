package evvirel.videodelay.domain

/**
 * The social network a user says they found the app on, with its persisted [rawValue] and the
 * [StatEvent] counted when it is named.
 */
enum class SocialNetwork(val rawValue: String) {
    instagram("instagram"),
    tikTok("tikTok"),
    facebook("facebook"),
    youTube("youTube"),
    x("x"),
    ;

    /** The stat counter of this network. */
    val counter: StatEvent
        get() = when (this) {
            instagram -> StatEvent.srcInstagram
            tikTok -> StatEvent.srcTikTok
            facebook -> StatEvent.srcFacebook
            youTube -> StatEvent.srcYouTube
            x -> StatEvent.srcX
        }
}
