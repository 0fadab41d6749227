/*
 * Stores each clip's analysis as one JSON file and reads it back. save encodes a KeptAnalysis into
 * a single object and writes it under a name derived from the clip key. analysis parses that file
 * and rebuilds the value through decode, sample and envelope. Decoding is all-or-nothing: a
 * missing field, a wrong JSON type, an unknown joint or a malformed point makes the whole read
 * return null rather than a partial analysis. A save for a key replaces any earlier file for that
 * key.
 */
package evvirel.videodelay

import evvirel.videodelay.domain.ClipAnalysisStorePort
import evvirel.videodelay.domain.ClipKey
import evvirel.videodelay.domain.FrameAspect
import evvirel.videodelay.domain.Joint
import evvirel.videodelay.domain.KeptAnalysis
import evvirel.videodelay.domain.NormalizedPoint
import evvirel.videodelay.domain.OverlayJson
import evvirel.videodelay.domain.Pose
import evvirel.videodelay.domain.PoseSample
import evvirel.videodelay.domain.SoundEnvelope
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.fromJson
import evvirel.videodelay.domain.toJson
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Each clip's kept analysis (length, aspect, pose track, whether it listened, sound envelope),
 * one JSON file per [ClipKey] in `analyses/` of the data folder [home].
 */
class FileClipAnalysisStore(home: File) : ClipAnalysisStorePort {
    private val folder = File(home, "analyses")

    /** The analysis kept for [key]; null when none is, or the file is damaged. */
    override fun analysis(key: ClipKey): KeptAnalysis? {
        // readJson gives null for a missing or unparsable file, and decode adds null for JSON of
        // the wrong shape.
        return File(folder, key.fileName).readJson()?.let { decode(it) }
    }

    override fun save(analysis: KeptAnalysis, key: ClipKey) {
        // Creates analyses/ on the first save; reads need no folder, since a missing file reads as
        // null.
        folder.mkdirs()
        File(folder, key.fileName).writeText(encode(analysis).toString())
    }

    private fun encode(analysis: KeptAnalysis): JsonObject = buildJsonObject {
        put("seconds", analysis.seconds)
        put("aspect", analysis.aspect.ratio)
        putJsonArray("track") {
            analysis.track.forEach { sample ->
                add(buildJsonObject {
                    put("at", sample.at.nanoseconds)
                    // A sample without a pose is written as an explicit JSON null, which sample()
                    // reads back as no pose. A pose becomes an object keyed by each joint's raw
                    // value.
                    put("pose", sample.pose?.let { pose ->
                        buildJsonObject { pose.joints.forEach { (joint, point) -> put(joint.rawValue, point.toJson()) } }
                    } ?: JsonNull)
                })
            }
        }
        put("listened", analysis.listened)
        // The sound key is left out when there is no envelope, so decode reads its absence as null
        // sound.
        analysis.sound?.let { sound ->
            put("sound", buildJsonObject {
                put("rate", sound.rate)
                // Each float is widened to a double here; envelope narrows it back with toFloat.
                putJsonArray("values") { sound.values.forEach { add(JsonPrimitive(it.toDouble())) } }
            })
        }
    }

    private fun decode(json: JsonElement): KeptAnalysis? {
        val root = json as? JsonObject ?: return null
        // The return inside map leaves decode itself, so one bad sample discards the whole
        // analysis.
        val track = (root["track"] as? JsonArray ?: return null).map { sample(it) ?: return null }
        // An absent sound gives null, but a sound that is present and malformed fails the whole
        // decode.
        val sound = root["sound"]?.let { envelope(it) ?: return null }
        return KeptAnalysis(
            seconds = OverlayJson.double(root["seconds"]) ?: return null,
            aspect = FrameAspect(OverlayJson.double(root["aspect"]) ?: return null),
            track = track,
            listened = OverlayJson.bool(root["listened"]) ?: return null,
            sound = sound,
        )
    }

    private fun sample(json: JsonElement): PoseSample? {
        val value = json as? JsonObject ?: return null
        val at = OverlayJson.long(value["at"]) ?: return null
        val pose = when (val joints = value["pose"]) {
            // A missing pose key and a JSON null both mean no pose; any other non-object value
            // fails the sample.
            null, JsonNull -> null
            is JsonObject -> Pose(joints.entries.associate { (name, point) ->
                (Joint.fromRaw(name) ?: return null) to (NormalizedPoint.fromJson(point) ?: return null)
            })
            else -> return null
        }
        return PoseSample(pose, Ticks(at))
    }

    private fun envelope(json: JsonElement): SoundEnvelope? {
        val value = json as? JsonObject ?: return null
        val rate = OverlayJson.double(value["rate"]) ?: return null
        val values = (value["values"] as? JsonArray ?: return null).map { OverlayJson.double(it)?.toFloat() ?: return null }
        return SoundEnvelope(rate, values.toFloatArray())
    }
}
