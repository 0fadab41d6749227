/*
 * Keeps a gallery of take files plus a JSON index of their metadata. The index is read once into
 * entries when the library is built. Every change (add, delete, record) replaces that in-memory
 * list and then rewrites the whole index file, so entries and takes.json stay in step while only
 * this instance writes them. keep moves a file into takes/, and keepCopy copies one, under a name
 * built from a fresh TakeID. url, delete and totalBytes find each file through the name kept in
 * its entry.
 */
package evvirel.videodelay

import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.KeptTake
import evvirel.videodelay.domain.OverlayJson
import evvirel.videodelay.domain.TakeID
import evvirel.videodelay.domain.TakeLibraryPort
import evvirel.videodelay.domain.TakeOrigin
import evvirel.videodelay.domain.TakeReading
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The gallery: the kept takes' files in `takes/` of the data folder [home], and their index
 * (length, time, origin, reading) in `takes.json`. Takes are listed newest first.
 */
class FileTakeLibrary(home: File) : TakeLibraryPort {
    private val folder = File(home, "takes")
    private val index = File(home, "takes.json")

    /** A kept take and the name of its file in [folder]. */
    private data class Entry(val take: KeptTake, val file: String)

    /**
     * Loaded at construction. A missing, damaged or non-array index gives an empty gallery, and
     * single unreadable records are skipped.
     */
    private var entries: List<Entry> = load()

    /** Moves the finished scratch clip into the gallery. */
    override suspend fun keep(clip: ClipRef, recordedAt: Double): KeptTake =
        add(clip.url, clip.seconds, recordedAt, TakeOrigin.camera) { from, to ->
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }

    /** Copies the file at [url] into the gallery; the source stays. */
    override suspend fun keepCopy(url: String, seconds: Double, recordedAt: Double, origin: TakeOrigin): KeptTake =
        add(url, seconds, recordedAt, origin) { from, to ->
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }

    /**
     * Shared by keep and keepCopy, with bring doing the file transfer. The entry is added and the
     * index written only after bring returns, so a move or copy that throws leaves the index
     * unchanged.
     */
    private fun add(url: String, seconds: Double, recordedAt: Double, origin: TakeOrigin, bring: (File, File) -> Unit): KeptTake {
        val source = File(url)
        val take = KeptTake(id = TakeID(), seconds = seconds, recordedAt = recordedAt, origin = origin, reading = null)
        // The file takes the new id as its name and keeps the source's extension: clip.mov becomes
        // <id>.mov, and a source with no extension becomes just <id>.
        val name = if (source.extension.isEmpty()) "${take.id.raw}" else "${take.id.raw}.${source.extension}"
        folder.mkdirs()
        bring(source, File(folder, name))
        entries = entries + Entry(take, name)
        write()
        return take
    }

    /**
     * Sorting happens on each call. The entries themselves stay in insertion order, which is also
     * the order written to the index.
     */
    override fun all(): List<KeptTake> = entries.map { it.take }.sortedByDescending { it.recordedAt }

    /** The take's file, or null when it is not in the gallery or its file is gone. */
    override fun url(id: TakeID): String? {
        val entry = entries.firstOrNull { it.take.id == id } ?: return null
        val file = File(folder, entry.file)
        // An entry whose file was removed outside the library still lists in all() but yields no
        // path here.
        return if (file.isFile) file.path else null
    }

    override fun delete(id: TakeID) {
        val entry = entries.firstOrNull { it.take.id == id } ?: return
        // The file is deleted before the entry is dropped, and the index is rewritten whether or
        // not the file still existed.
        File(folder, entry.file).delete()
        entries = entries - entry
        write()
    }

    override fun record(reading: TakeReading?, id: TakeID) {
        // An unknown id leaves every entry as it was, but the index is still rewritten.
        entries = entries.map { if (it.take.id == id) it.copy(take = it.take.copy(reading = reading)) else it }
        write()
    }

    /**
     * File.length() gives 0 for a missing file, so gone files add nothing to the total.
     */
    override fun totalBytes(): Long = entries.sumOf { File(folder, it.file).length() }

    private fun write() {
        index.parentFile.mkdirs()
        index.writeText(JsonArray(entries.map { encode(it) }).toString())
    }

    private fun load(): List<Entry> = (index.readJson() as? JsonArray)?.mapNotNull { decode(it) } ?: emptyList()

    private fun encode(entry: Entry): JsonObject = buildJsonObject {
        val take = entry.take
        put("id", take.id.raw.toString())
        put("file", entry.file)
        put("seconds", take.seconds)
        put("recordedAt", take.recordedAt)
        // The photos origin also stores its item when it has one; camera and automatic store only
        // the origin name.
        when (val origin = take.origin) {
            TakeOrigin.camera -> put("origin", "camera")
            TakeOrigin.automatic -> put("origin", "automatic")
            is TakeOrigin.photos -> {
                put("origin", "photos")
                origin.item?.let { put("item", it) }
            }
        }
        take.reading?.let { reading ->
            put("reading", buildJsonObject {
                reading.kmh?.let { put("kmh", it) }
                reading.holdSeconds?.let { put("holdSeconds", it) }
            })
        }
    }

    private fun decode(json: JsonElement): Entry? {
        val value = json as? JsonObject ?: return null
        // An unknown or missing origin name drops the whole record. A photos record with no item
        // string gets a null item.
        val origin = when (string(value["origin"])) {
            "camera" -> TakeOrigin.camera
            "automatic" -> TakeOrigin.automatic
            "photos" -> TakeOrigin.photos(string(value["item"]))
            else -> return null
        }
        // A reading object with neither field still yields a TakeReading with both values null; a
        // reading that is absent or not an object means none.
        val reading = (value["reading"] as? JsonObject)?.let {
            TakeReading(kmh = OverlayJson.double(it["kmh"]), holdSeconds = OverlayJson.double(it["holdSeconds"]))
        }
        val take = KeptTake(
            id = TakeID(OverlayJson.uuid(value["id"]) ?: return null),
            seconds = OverlayJson.double(value["seconds"]) ?: return null,
            recordedAt = OverlayJson.double(value["recordedAt"]) ?: return null,
            origin = origin,
            reading = reading,
        )
        // The file name is checked last; a record without it is dropped like any other malformed
        // one.
        return Entry(take, string(value["file"]) ?: return null)
    }

    /**
     * Only string primitives count: a JSON number such as 5 is not read as "5".
     */
    private fun string(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content
}
