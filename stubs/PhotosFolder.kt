// Stands in for the device's Photos library (MediaLibraryPort): a folder.
package evvirel.videodelay.stubs

import evvirel.videodelay.domain.ClipError
import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.MediaLibraryPort
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** The Photos library as [folder]: saving moves the clip there, or copies it when the source stays. */
class PhotosFolder(private val folder: File) : MediaLibraryPort {
    override suspend fun save(clip: ClipRef, consumingSource: Boolean) {
        val source = File(clip.url)
        val target = File(folder, source.name)
        try {
            folder.mkdirs()
            if (consumingSource) Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            else Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (error: java.io.IOException) {
            println("[photos] save ${clip.url} failed: $error")
            throw ClipError(ClipFailure.librarySaveFailed, "photos: $error")
        }
        println("[photos] ${if (consumingSource) "moved" else "copied"} ${clip.url} -> ${target.path}")
    }

    /** The clips in the library, oldest first. */
    fun clips(): List<File> = folder.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }.orEmpty()
}
