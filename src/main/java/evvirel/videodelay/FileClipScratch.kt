package evvirel.videodelay

import evvirel.videodelay.domain.ClipScratchPort
import java.io.File

/**
 * The scratch clips: files written into [folder] (`scratch/` of the data folder [home]) by the
 * clip writer and the decorator, deleted one by one when done with, and all at once at start.
 */
class FileClipScratch(home: File) : ClipScratchPort {
    /** Where scratch clips are written. */
    val folder = File(home, "scratch")

    /** Deletes [url] when it is a file of the scratch folder. */
    override fun discard(url: String) {
        val file = File(url).absoluteFile
        if (file.parentFile == folder.absoluteFile) file.delete()
    }

    override fun sweep() {
        folder.listFiles()?.forEach { it.deleteRecursively() }
    }
}
