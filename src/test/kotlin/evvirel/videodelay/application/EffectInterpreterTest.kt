/*
 * Runs the interpreter's end-of-recording path against stub ports whose file close and library
 * save take chosen amounts of virtual time, and records which session events come back through its
 * feedback hook. Each case builds a fresh interpreter over its own temporary directory and
 * performs one endRecording effect. It then lets the test scheduler run every pending coroutine
 * and compares the names of the events heard, in order. Ports the path must not reach are proxies
 * that throw on any call, so reaching one fails the case.
 */
package evvirel.videodelay.application

import evvirel.videodelay.FileClipScratch
import evvirel.videodelay.FileTakeLibrary
import evvirel.videodelay.domain.CameraPermissionPort
import evvirel.videodelay.domain.ClipDecoratorPort
import evvirel.videodelay.domain.ClipDisposition
import evvirel.videodelay.domain.ClipEnd
import evvirel.videodelay.domain.ClipOverlays
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.ClipStart
import evvirel.videodelay.domain.ClipWriterPort
import evvirel.videodelay.domain.HapticPort
import evvirel.videodelay.domain.IdlePort
import evvirel.videodelay.domain.MediaLibraryPort
import evvirel.videodelay.domain.SessionEffect
import evvirel.videodelay.domain.SessionEvent
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.VideoPipelinePort
import java.lang.reflect.Proxy
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest

class EffectInterpreterTest {
    /** A port this path must not reach. */
    private inline fun <reified T> untouched(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            error("${T::class.simpleName}.${method.name} was called")
        } as T

    @Test
    fun `a closed take reports one outcome when the save and the give-up race`() = runTest {
        // The cases are built from the interpreter's own budgets, so each one lands one second
        // past or well inside a budget whatever its value.
        val closing = EffectInterpreter.closingBudget
        val saving = EffectInterpreter.savingBudget
        // How long the file takes to close and the library to save -> what the session hears.
        val cases = listOf(
            Triple(1.seconds, 1.seconds, listOf("clipClosed", "clipWritten")),
            Triple(1.seconds, saving + 1.seconds, listOf("clipClosed", "clipSaveFailed")),
            Triple(closing + 1.seconds, 1.seconds, listOf("clipFailed")),
        )
        // Expected outcomes: both steps at 1 s give clipClosed then clipWritten; a save one second
        // past its budget gives clipClosed then clipSaveFailed; a close one second past its budget
        // gives clipFailed alone, with no report about saving.
        for ((closes, saves, expected) in cases) {
            val home = createTempDirectory("takes").toFile()
            val heard = mutableListOf<String>()
            val interpreter = EffectInterpreter(
                pipeline = untouched<VideoPipelinePort>(),
                clips = object : ClipWriterPort {
                    override fun begin(start: ClipStart) {}
                    // Waits `closes` of virtual time, then hands back a ref to take.mov inside the
                    // case's directory; under runTest the delay costs no wall time.
                    override suspend fun end(at: ClipEnd, discardingShorterThan: TickSpan): ClipRef? {
                        delay(closes)
                        return ClipRef(home.resolve("take.mov").path, 5.0, null)
                    }
                },
                decorator = object : ClipDecoratorPort {
                    override suspend fun decorate(clip: ClipRef, overlays: ClipOverlays, consumingSource: Boolean) = clip
                },
                library = object : MediaLibraryPort {
                    // Only suspends and never throws, so a clipSaveFailed heard here can only come
                    // from the saving budget running out.
                    override suspend fun save(clip: ClipRef, consumingSource: Boolean) = delay(saves)
                },
                idle = untouched<IdlePort>(),
                haptics = untouched<HapticPort>(),
                permissions = untouched<CameraPermissionPort>(),
                scratch = FileClipScratch(home),
                takes = FileTakeLibrary(home),
                scope = this,
                now = { 1e9 },
            )
            // Set before perform so that no event sent during the effect is missed; only the
            // event's class name is kept.
            interpreter.feedback = { heard += it::class.simpleName!! }
            interpreter.perform(
                listOf(SessionEffect.endRecording(ClipEnd.now, TickSpan.seconds(1.0), ClipDisposition.library)),
            )
            // Advances virtual time until every coroutine launched in this scope, timeouts
            // included, has finished, so both sides of the race settle before the check. A second
            // report from the losing side would show up as an extra entry.
            testScheduler.advanceUntilIdle()
            assertEquals(expected, heard, "closing in $closes, saving in $saves")
        }
    }
}
