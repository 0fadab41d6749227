// Stands in for the picture and sound a camera films: the scene file SceneCamera films and the clip
// files it writes (read back by ClipPoseModel, ClipAudioDecoder and OverlayRenderer). No device calls.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.Joint
import evvirel.videodelay.domain.JointReading
import evvirel.videodelay.domain.NormalizedPoint
import java.io.File
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A filmed scene, looping every [length] seconds: joint readings at keyframes (top-left origin,
 * y down), linear in between, a joint missing on either side of an interval being unseen in it;
 * and the loudness, [rate] samples a second over one loop ([sound]).
 *
 * File: `{"length":10, "fps":30, "keyframes":[{"t":0, "joints":{"neck":[x,y,confidence],…}},…],
 * "loudness":{"rate":200, "floor":0.02, "bursts":[{"t":5.3, "level":0.8, "decay":0.04}]}}`.
 * A keyframe keeps the previous one's joints it does not name (`null` drops one). A clip file has
 * the same form with every frame a keyframe and `"samples":[…]` instead of `floor`/`bursts`.
 */
class Scene(
    val length: Double,
    val fps: Double,
    private val keyframes: List<Pair<Double, Map<Joint, JointReading>>>,
    val rate: Double,
    val sound: FloatArray,
) {
    /** The joints seen [t] seconds in (wrapped into the loop). */
    fun readings(t: Double): Map<Joint, JointReading> {
        if (keyframes.isEmpty()) return emptyMap()
        val at = if (t in 0.0..length) t else t - floor(t / length) * length
        val next = keyframes.indexOfFirst { it.first >= at }
        if (next <= 0) return keyframes[if (next == 0) 0 else keyframes.lastIndex].second
        val (t0, a) = keyframes[next - 1]
        val (t1, b) = keyframes[next]
        val f = if (t1 > t0) (at - t0) / (t1 - t0) else 1.0
        return a.keys.intersect(b.keys).associateWith { joint ->
            val p = a.getValue(joint); val q = b.getValue(joint)
            JointReading(
                NormalizedPoint(p.point.x + (q.point.x - p.point.x) * f, p.point.y + (q.point.y - p.point.y) * f),
                p.confidence + (q.confidence - p.confidence) * f,
            )
        }
    }

    /** The loudness of sample [index] (counted from the loop's start, wrapped). */
    fun loudness(index: Long): Float = if (sound.isEmpty()) 0f else sound[Math.floorMod(index, sound.size.toLong()).toInt()]

    /** The clip file of the [seconds] starting [from] seconds into the scene: every frame, every sample. */
    fun clip(from: Double, seconds: Double): JsonObject = buildJsonObject {
        put("length", seconds)
        put("fps", fps)
        put("keyframes", buildJsonArray {
            for (k in 0..floor(seconds * fps).toInt()) add(buildJsonObject {
                put("t", round(k / fps))
                put("joints", buildJsonObject {
                    readings(from + k / fps).forEach { (joint, r) ->
                        put(joint.rawValue, buildJsonArray {
                            add(round(r.point.x)); add(round(r.point.y)); add(round(r.confidence))
                        })
                    }
                })
            })
        })
        val first = Math.round(from * rate)
        put("loudness", buildJsonObject {
            put("rate", rate)
            put("samples", buildJsonArray { for (k in 0 until Math.round(seconds * rate)) add(round(loudness(first + k).toDouble())) })
        })
    }

    companion object {
        /** Nobody in view and silence. */
        val empty = Scene(1.0, 30.0, emptyList(), 100.0, FloatArray(100))

        fun read(file: File): Scene = parse(Json.parseToJsonElement(file.readText()).jsonObject)

        fun parse(o: JsonObject): Scene {
            var joints = emptyMap<Joint, JointReading>()
            val keyframes = o["keyframes"]?.jsonArray.orEmpty().map { element ->
                val frame = element.jsonObject
                frame["joints"]?.jsonObject?.forEach { (name, value) ->
                    val joint = Joint.fromRaw(name) ?: error("scene: no joint named $name")
                    joints = if (value is JsonNull) joints - joint else joints + (joint to reading(value))
                }
                frame.getValue("t").jsonPrimitive.double to joints
            }.sortedBy { it.first }
            val length = o["length"]?.jsonPrimitive?.doubleOrNull ?: keyframes.lastOrNull()?.first ?: 1.0
            val loud = o["loudness"]?.jsonObject ?: JsonObject(emptyMap())
            val rate = loud["rate"]?.jsonPrimitive?.doubleOrNull ?: 100.0
            val samples = loud["samples"]?.jsonArray?.map { it.jsonPrimitive.double.toFloat() }?.toFloatArray()
            val sound = samples ?: FloatArray(Math.round(length * rate).toInt()) { k ->
                val t = k / rate
                // A floor of room noise that wavers from sample to sample, and each burst decaying from its peak.
                val noise = (loud["floor"]?.jsonPrimitive?.doubleOrNull ?: 0.0) * (0.7 + 0.6 * hash(k))
                val bursts = loud["bursts"]?.jsonArray.orEmpty().sumOf { b ->
                    val burst = b.jsonObject
                    val dt = t - burst.getValue("t").jsonPrimitive.double
                    if (dt < 0) 0.0 else burst.getValue("level").jsonPrimitive.double *
                        exp(-dt / (burst["decay"]?.jsonPrimitive?.doubleOrNull ?: 0.05))
                }
                (noise + bursts).toFloat()
            }
            return Scene(length, o["fps"]?.jsonPrimitive?.doubleOrNull ?: 30.0, keyframes, rate, sound)
        }

        private fun reading(value: JsonElement): JointReading {
            val v = (value as JsonArray).map { it.jsonPrimitive.double }
            return JointReading(NormalizedPoint(v[0], v[1]), v.getOrElse(2) { 0.9 })
        }

        /** A steady pseudo-random number in [0, 1) for sample [k]. */
        private fun hash(k: Int): Double = (sin(k * 12.9898) * 43758.5453).let { it - floor(it) }

        private fun round(v: Double) = JsonPrimitive(Math.round(v * 10_000) / 10_000.0)
    }
}
