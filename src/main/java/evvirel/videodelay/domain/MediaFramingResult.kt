package evvirel.videodelay.domain

/** The outcome of [`MediaFraming.parse`] for one datagram's bytes. */
sealed interface MediaFramingResult {
    data class success(val header: MediaDatagramHeader) : MediaFramingResult

    data class failure(val fault: MediaFramingFault) : MediaFramingResult

    val orNull: MediaDatagramHeader?
        get() = (this as? success)?.header
}
