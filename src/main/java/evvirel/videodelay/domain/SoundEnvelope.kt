package evvirel.videodelay.domain

/**
 * The loudness over time, [rate] samples a second.
 *
 * Equality is over the SAMPLES, by value: equal envelopes from two extractions are
 * equal, which is what a cache needs.
 */
class SoundEnvelope(
    val rate: Double,
    val values: FloatArray,
) {
    val seconds: Double get() = if (rate > 0) values.size / rate else 0.0

    override fun equals(other: Any?): Boolean =
        other is SoundEnvelope && same(rate, other.rate) && values.size == other.values.size &&
            values.indices.all { same(values[it], other.values[it]) }

    // A key over the same fields, with both zeros mapped to one key so the hash agrees with equals.
    override fun hashCode(): Int {
        var h = key(rate).hashCode()
        for (v in values) h = h * 31 + key(v).hashCode()
        return h
    }

    // NaN equals NaN and 0.0 equals -0.0: the hash above chases the equality, not the bits.
    private companion object {
        fun same(a: Double, b: Double): Boolean = (a == b) || (a.isNaN() && b.isNaN())
        fun same(a: Float, b: Float): Boolean = (a == b) || (a.isNaN() && b.isNaN())
        fun key(x: Double): Long = if (x == 0.0) 0L else x.toBits()
        fun key(x: Float): Int = if (x == 0f) 0 else x.toBits()
    }

    /** Count, not samples. */
    override fun toString(): String = "SoundEnvelope(rate=$rate, count=${values.size})"
}
