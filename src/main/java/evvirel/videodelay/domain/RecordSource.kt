/*
 * Two recording origins, manual and automatic, with allCases listing them in declaration order.
 */
package evvirel.videodelay.domain

enum class RecordSource {
    manual,
    automatic;

    companion object {
        val allCases: List<RecordSource> = entries
    }
}
