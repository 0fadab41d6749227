/*
 * Reports what happened to one fragment, together with its entry, its nullable opened value, its
 * offset and its byte count.
 */
package evvirel.videodelay.domain

data class FragmentPlacement(
    val outcome: Outcome,
    val entry: Int,
    val opened: Long?,
    val offset: Long,
    val byteCount: Long,
) {
    sealed interface Outcome {
        data object accepted : Outcome
        data class completed(val value: AssembledFrame) : Outcome
        data class rejected(val value: FragmentRejection) : Outcome
    }
}
