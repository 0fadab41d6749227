/*
 * Holds one value for each of four emplacements in an immutable container. Reads go through get,
 * and changes through with or updating, which return a new copy rather than mutating.
 */
package evvirel.videodelay.domain

/**
 * The annotation gives the generated copy the private constructor's visibility, so outside code
 * creates instances only through the repeating constructor.
 */
@ConsistentCopyVisibility
data class Emplacements<Element> private constructor(
    private val one: Element,
    private val two: Element,
    private val three: Element,
    private val four: Element,
) {
    /**
     * Starts all four slots with one value, e.g. Emplacements(0) holds 0 everywhere.
     */
    constructor(repeating: Element) : this(
        one = repeating,
        two = repeating,
        three = repeating,
        four = repeating
    )

    operator fun get(id: EmplacementID): Element = when (id) {
        EmplacementID.one -> one
        EmplacementID.two -> two
        EmplacementID.three -> three
        EmplacementID.four -> four
    }

    fun with(id: EmplacementID, element: Element): Emplacements<Element> =
        when (id) {
            EmplacementID.one -> copy(one = element)
            EmplacementID.two -> copy(two = element)
            EmplacementID.three -> copy(three = element)
            EmplacementID.four -> copy(four = element)
        }

    /**
     * Reads the slot, transforms it and writes it back into a new copy, leaving the other three
     * slots unchanged.
     */
    fun updating(id: EmplacementID, transform: (Element) -> Element): Emplacements<Element> =
        with(id, transform(get(id)))

    /**
     * How many emplacements satisfy the predicate.
     */
    fun count(where: (Element) -> Boolean): Long =
        EmplacementID.allCases.count { where(get(it)) }.toLong()

    /**
     * The lowest-numbered emplacement that satisfies the predicate.
     */
    fun first(where: (Element) -> Boolean): EmplacementID? =
        EmplacementID.allCases.firstOrNull { where(get(it)) }
}
