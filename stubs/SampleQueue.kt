// Stands in for the model-sample uploader (ModelSamplePort): a queue of files in the data folder;
// sending moves a sample from `samples/queue` to `samples/sent`.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.ModelSample
import evvirel.videodelay.domain.ModelSamplePort
import java.io.File
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The queue in `samples/` of the data folder [home], one file per clip, named by the clip's file
 * name without its extension: that name is the sample's key.
 */
class SampleQueue(home: File) : ModelSamplePort {
    private val queued = File(home, "samples/queue")
    private val delivered = File(home, "samples/sent")

    /** Queues [sample] unless its clip was already sent or queued. */
    override suspend fun enqueue(sample: ModelSample, sent: Set<String>): Boolean {
        val key = File(sample.movie).nameWithoutExtension
        val file = File(queued, "$key.json")
        if (key in sent || file.exists()) {
            println("[samples] $key already ${if (key in sent) "sent" else "queued"}")
            return false
        }
        queued.mkdirs()
        file.writeText(buildJsonObject {
            put("movie", sample.movie)
            put("seconds", sample.seconds)
            put("moments", buildJsonArray { sample.moments.forEach { add("${it.kind} ${it.at.nanoseconds / 1e9}s ${it.source}") } })
            put("arrow", sample.arrow)
            put("reason", sample.reason.rawValue)
        }.toString())
        println("[samples] queued $key (${sample.reason.rawValue})")
        return true
    }

    /** Sends everything queued; returns the keys sent. */
    override suspend fun drain(): List<String> {
        val files = queued.listFiles()?.filter { it.extension == "json" }.orEmpty()
        delivered.mkdirs()
        val keys = files.filter { it.renameTo(File(delivered, it.name)) }.map { it.nameWithoutExtension }
        println("[samples] sent ${keys.size}: ${keys.joinToString(" ")}")
        return keys
    }

    override suspend fun purge() {
        println("[samples] purge ${queued.listFiles()?.size ?: 0} queued")
        queued.deleteRecursively()
    }
}
