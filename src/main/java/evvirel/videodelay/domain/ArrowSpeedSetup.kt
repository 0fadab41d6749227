package evvirel.videodelay.domain

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Everything that converts the time between two phones into the arrow's speed at the range.
 *
 * Pure math, no platform. Each field is a length or a temperature as it would be measured at
 * the range. The sound source is the target itself, so the line that matters is phone to
 * target, not archer to target.
 */
data class ArrowSpeedSetup(
    /** metres, shooting line to target */
    val distance: Double,
    /** metres, phone to archer (the pop travels to it through the air) */
    val phoneToArcher: Double = defaultPhoneToArcher,
    /**
     * metres, phone to target, the path the thwack travels. Null means it is the whole
     * [distance]: the sound source is the target, the bow is just where you happened to stand.
     */
    val phoneToTargetOverride: Double? = null,
    /** C, only bends the speed of sound and therefore the pop lag */
    val temperatureCelsius: Double = defaultTemperature,
    /** metres, how far short of the target the calibrated point sits */
    val pointAhead: Double = defaultPointAhead,
) {
    /** True when the range is longer than [audibleDistance]. */
    val isFarForSound: Boolean get() = distance > audibleDistance

    /**
     * The path the thwack actually travelled. Defaults to [distance]: the thwack comes off
     * the target.
     */
    val phoneToTarget: Double get() = phoneToTargetOverride ?: distance

    /** m/s, c = 331.3 * sqrt(1 + T / 273.15). */
    val soundSpeed: Double get() = Companion.soundSpeed(temperatureCelsius)

    /** Where the arrow was measured: [pointAhead] short of the target. */
    val flown: Double get() = distance - pointAhead

    // the thwack travels phoneToTarget, the pop travels phoneToArcher: the difference of the
    // two paths over the speed of sound is the lag between the two arrivals
    val soundLag: Double get() = (phoneToTarget - phoneToArcher) / soundSpeed

    /** A setup that cannot describe a real range must not produce a number. */
    val isPlausible: Boolean
        get() = distance in 3.0..150.0 &&
            pointAhead >= 0.0 && pointAhead < distance &&
            phoneToArcher in 0.0..200.0 &&
            phoneToTarget in 0.0..200.0 &&
            temperatureCelsius in -30.0..50.0

    /**
     * How far off speed becomes, in km/h, if this one input is off by [Input.slip].
     *
     * Lengths along the flight shift speed in proportion to the slip over the flown distance.
     */
    fun cost(input: Input, kmh: Double): Double {
        val mps = kmh / 3.6
        // Written as a negated conjunction so a NaN speed also returns 0. A zero or negative
        // flight would otherwise divide by zero below.
        if (!(mps > 0.0 && flown > 0.0)) return 0.0
        // Seconds in the air. Example: 17.4 m at 50 m/s (180 km/h) is 0.348 s.
        val transit = flown / mps
        return when (input) {
            // Example: 18 m with the point 0.6 m ahead flies 17.4 m, so a 0.1 m slip at 180 km/h
            // costs about 1.03 km/h.
            Input.distance, Input.pointAhead ->
                // transit = flown / v, dt fixed: one percent of the range is one percent of speed
                kmh * input.slip / flown
            // Example: 0.5 m at 344.4 m/s is 1.45 ms of a 0.348 s transit, about 0.75 km/h at 180
            // km/h.
            Input.phoneToArcher, Input.phoneToTarget ->
                // subtracted straight out of dt
                kmh * (input.slip / soundSpeed) / transit
            Input.temperature -> {
                // the speed of sound depends on temperature, so the path difference costs
                // a different time when it is warmer
                val cAt = soundSpeed
                val cHot = Companion.soundSpeed(temperatureCelsius + input.slip)
                // Sign does not matter, hence abs. Example: a 16 m path difference at 22 C versus
                // 27 C (344.4 versus 347.3 m/s) is 0.39 ms, about 0.2 km/h at 180 km/h over 17.4
                // m.
                kmh * abs((phoneToTarget - phoneToArcher) * (1 / cAt - 1 / cHot)) / transit
            }
        }
    }

    /**
     * Writes the same keys fromJson reads, so a setup survives a round trip.
     */
    fun toJson() = buildJsonObject {
        put("distance", number(distance))
        put("phoneToArcher", number(phoneToArcher))
        // The key is left out when there is no override, so reading it back yields null again.
        phoneToTargetOverride?.let { put("phoneToTargetOverride", number(it)) }
        put("temperatureCelsius", number(temperatureCelsius))
        put("pointAhead", number(pointAhead))
    }

    companion object {
        const val defaultPhoneToArcher = 2.0
        const val defaultTemperature = 22.0
        const val defaultPointAhead = 0.6
        const val audibleDistance = 30.0

        /** The out-of-the-box placement: 18 m, every other field at its default. */
        val placement = ArrowSpeedSetup(distance = 18.0)

        /**
         * Example: 0 C gives 331.3 m/s, 22 C about 344.4 m/s.
         */
        fun soundSpeed(celsius: Double) = 331.3 * sqrt(1 + celsius / 273.15)

        /**
         * Decoded field by field, so a hand-edited sheet still opens.
         *
         * Only [distance] is required. Any other field that is missing or not a number takes
         * its default.
         */
        fun fromJson(json: JsonElement): ArrowSpeedSetup {
            val o = json as? JsonObject
                ?: throw IllegalArgumentException("ArrowSpeedSetup: expected an object")
            // Values are not checked against isPlausible here, so an out-of-range sheet still
            // decodes.
            val distance = o.double("distance")
                ?: throw IllegalArgumentException("ArrowSpeedSetup: distance is missing or not a number")
            return ArrowSpeedSetup(
                distance = distance,
                phoneToArcher = o.valueOr("phoneToArcher", defaultPhoneToArcher),
                phoneToTargetOverride = o.double("phoneToTargetOverride"),
                temperatureCelsius = o.valueOr("temperatureCelsius", defaultTemperature),
                pointAhead = o.valueOr("pointAhead", defaultPointAhead),
            )
        }

        private fun JsonElement.numeric(): Double? {
            val prim = this as? JsonPrimitive ?: return null
            // A quoted "18" is a string and is rejected, not parsed.
            if (prim is JsonNull || prim.isString) return null
            if (prim.content == "true" || prim.content == "false") return null
            // toDoubleOrNull would parse "1e400" to Infinity: infinite distance is no number
            // this type can hold
            return prim.content.toDoubleOrNull()?.takeIf { it.isFinite() }
        }

        private fun JsonObject.double(key: String): Double? = get(key)?.numeric()

        private fun JsonObject.valueOr(key: String, fallback: Double) =
            get(key)?.numeric() ?: fallback

        // whole values are written as integers (18, not 18.0) as long as a double holds them exactly
        private fun number(v: Double): JsonPrimitive =
            if (v == floor(v) && abs(v) < 9_007_199_254_740_992.0) JsonPrimitive(v.toLong())
            else JsonPrimitive(v)
    }

    enum class Input {
        distance, pointAhead, phoneToArcher, phoneToTarget, temperature;

        /**
         * A plausible way for the user to be wrong about it.  These are not equal: you can pace
         * the range out, you cannot pace out where inside the target the arrow went in, and you
         * do not carry a tape.
         */
        val slip: Double get() = when (this) {
            distance, pointAhead -> 0.1 // metres
            phoneToArcher, phoneToTarget -> 0.5 // metres
            temperature -> 5.0 // C
        }

        companion object {
            // every input
            val allCases: List<Input> = entries
        }
    }
}
