package evvirel.videodelay.domain

/**
 * One sample for model training.
 */
data class ModelSample(
    val movie: String,

    val seconds: Double,

    val moments: List<KeyMoment>,

    val arrow: String,

    val reason: ModelSampleReason,
)
