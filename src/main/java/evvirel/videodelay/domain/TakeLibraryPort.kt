package evvirel.videodelay.domain

/**
 * Puerto de la biblioteca de takes.
 */
interface TakeLibraryPort {
    /** Guarda el clip en la biblioteca. */
    suspend fun keep(clip: ClipRef, recordedAt: Double): KeptTake

    /** Guarda una copia del archivo en `url`. */
    suspend fun keepCopy(url: String, seconds: Double, recordedAt: Double, origin: TakeOrigin): KeptTake

    /** Los takes presentes en la biblioteca. */
    fun all(): List<KeptTake>

    /** URL del take, o `null` si no la hay. */
    fun url(id: TakeID): String?

    fun delete(id: TakeID)

    /** Asocia una lectura (o ninguna) al take. */
    fun record(reading: TakeReading?, id: TakeID)

    /** Tamaño total en bytes de la biblioteca. */
    fun totalBytes(): Long
}
