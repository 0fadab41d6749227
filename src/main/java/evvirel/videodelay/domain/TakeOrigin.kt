package evvirel.videodelay.domain

/**
 * Origen de un take.
 */
sealed interface TakeOrigin {
    data object camera : TakeOrigin

    /** [item] puede ser nulo. */
    data class photos(val item: String?) : TakeOrigin

    /** La captura automática. */
    data object automatic : TakeOrigin

    val isPhotos: Boolean get() = this is photos
    val isAutomatic: Boolean get() = this == TakeOrigin.automatic
}
