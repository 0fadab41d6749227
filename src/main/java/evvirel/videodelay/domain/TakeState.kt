/*
 * Three take states; allCases lists them in declaration order.
 */
package evvirel.videodelay.domain

enum class TakeState {
    none, manual, automatic;

    companion object {
        val allCases: List<TakeState> = entries
    }
}
