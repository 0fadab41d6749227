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

    override fun discard(url: String) {
        File(url).delete()
    }

    override fun sweep() {
        folder.listFiles()?.forEach { it.deleteRecursively() }
    }
}
