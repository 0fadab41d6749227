package evvirel.videodelay.domain

/** The specific reason a media header failed to parse. */
enum class MediaFramingFault {
    tooShort,
    badMagic,
    badVersion,
    badEmplacement,
    emptyFrame,
    frameTooLarge,
    tooManyFragments,
    fragmentOutOfRange;

    companion object {
        /** Every fault, in declaration order. */
        val allCases: List<MediaFramingFault> = entries
    }
}
