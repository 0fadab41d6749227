/*
 * Sealed set of five failure cases: three singleton objects and two data classes carrying an
 * integer code, so a when over them can be exhaustive.
 */
package evvirel.videodelay.domain

/** Failures the pipeline can report. */
sealed interface PipelineFailure {
    data object noCamera : PipelineFailure
    data object formatUnavailable : PipelineFailure
    data object noHardwareEncoder : PipelineFailure
    data class encoderFailed(val code: Int) : PipelineFailure
    data class captureFailed(val code: Int) : PipelineFailure
}
