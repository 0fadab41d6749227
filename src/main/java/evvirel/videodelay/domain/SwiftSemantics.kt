package evvirel.videodelay.domain

import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.truncate

/**
 * Operaciones numéricas con la semántica de Swift.
 *
 * [swiftRounded] = truncamiento + avance de una unidad (con el signo de `x`) cuando la fracción es al
 * menos 1/2. NaN e Infinito se devuelven tal cual.
 */
fun swiftRounded(x: Double): Double {
    if (x.isNaN() || x.isInfinite()) return x
    val w = truncate(x)
    val f = x - w
    return if (abs(f) >= 0.5) w + sign(x) else w
}

/** Misma regla que la versión `Double`, calculada en `Double` y devuelta como `Float`. */
fun swiftRounded(x: Float): Float = swiftRounded(x.toDouble()).toFloat()

/**
 * Min/Max de Swift: `min(a,b)` es `b<a ? b : a`, `max(a,b)` es `b>=a ? b : a`.
 * Difieren de [Math.min]/[Math.max] en cero con signo y en orden con NaN.
 */
fun swiftMin(a: Double, b: Double): Double = if (b < a) b else a
fun swiftMax(a: Double, b: Double): Double = if (b >= a) b else a
fun swiftMin(a: Float, b: Float): Float = if (b < a) b else a
fun swiftMax(a: Float, b: Float): Float = if (b >= a) b else a

/**
 * `Int64(Double)`: trunca hacia cero.
 */
fun swiftInt64(x: Double): Long = x.toLong()
