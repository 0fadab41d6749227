package evvirel.videodelay.domain

/** The result of one transition: the state afterwards and the effects to
 *  perform. */
internal class SessionStep(
    val state: SessionState,
    val effects: List<SessionEffect>,
)
