/*
 * Describes the aiming grid drawn over the video: whether it is shown, how many divisions it has
 * and how opaque it is. The constructor is private, so every instance goes through the companion
 * invoke, which bounds the opacity. fromJson also goes through invoke, so a decoded opacity is
 * clamped rather than rejected. Strength gives four preset opacities, and nearest maps any opacity
 * back to the closest preset.
 */
package evvirel.videodelay.domain

import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Grille de visée superposée à la vidéo : activation, densité et opacité.
 */
@ConsistentCopyVisibility
data class GridSpec private constructor(
    val isOn: Boolean,
    val density: Density,
    val opacity: Double,
) {
    /**
     * rawValue is the division count written to JSON. fromRaw returns null for any other number,
     * such as 7, and that makes GridSpec.fromJson fail.
     */
    enum class Density(val rawValue: Long) {
        quarters(4),
        fifths(5),
        sixths(6);

        companion object {
            @Suppress("unused")
            val allCases: List<Density> = entries
            fun fromRaw(raw: Long): Density? = entries.firstOrNull { it.rawValue == raw }
        }
    }

    enum class Strength {
        discreet, medium, strong, maximum;

        /**
         * The top preset equals maximumOpacity (0.9), and the lowest, 0.12, stays above the 0.05
         * floor, so every preset survives clamping unchanged.
         */
        val opacity: Double
            get() = when (this) {
                discreet -> 0.12
                medium -> 0.30
                strong -> 0.50
                maximum -> 0.90
            }

        companion object {
            @Suppress("unused")
            val allCases: List<Strength> = entries

            /** Force de grille la plus proche d'une opacité arbitraire. */
            fun nearest(opacity: Double): Strength {
                // The strict comparison keeps the earlier entry on an exact tie. For example, 0.20
                // is 0.08 from discreet and 0.10 from medium, so discreet is returned.
                var best = entries[0]
                for (candidate in entries.drop(1)) {
                    if (abs(candidate.opacity - opacity) < abs(best.opacity - opacity)) {
                        best = candidate
                    }
                }
                return best
            }
        }
    }

    /**
     * The keys match those read by fromJson, and density is stored as its rawValue.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("isOn", isOn)
        put("density", density.rawValue)
        put("opacity", opacity)
    }

    companion object {
        /**
         * This is also the upper bound applied in invoke, with 0.05 as the lower bound. For
         * example, an opacity of 1.2 becomes 0.9 and 0.0 becomes 0.05.
         */
        const val maximumOpacity = 0.9
        const val defaultOpacity = 0.5

        /** L'opacité est bornée à [0.05…maximumOpacity]. */
        operator fun invoke(
            isOn: Boolean = false,
            density: Density = Density.quarters,
            opacity: Double = defaultOpacity,
        ): GridSpec = GridSpec(isOn, density, swiftMin(maximumOpacity, swiftMax(0.05, opacity)))

        /**
         * Returns null if the element is not an object, if any field is missing or cannot be
         * decoded, or if the density is not a known raw value.
         */
        fun fromJson(json: JsonElement): GridSpec? {
            val obj = json as? JsonObject ?: return null
            return invoke(
                isOn = OverlayJson.bool(obj["isOn"]) ?: return null,
                density = OverlayJson.long(obj["density"])?.let { Density.fromRaw(it) } ?: return null,
                opacity = OverlayJson.double(obj["opacity"]) ?: return null,
            )
        }
    }
}
