package evvirel.videodelay.domain

// The screen "stay awake" request, behind a port so the domain can hold the display on
// without using Android types itself. A plain on/off flag.
interface IdlePort {
    fun setHeld(held: Boolean)
}
