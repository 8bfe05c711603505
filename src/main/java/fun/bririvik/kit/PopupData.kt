package `fun`.bririvik.kit

/** Ekranda gösterilen popup verisi. */
data class PopupData(
    val title: String,
    val message: String? = null,
    val action: String? = null,
    val onAction: (() -> Unit)? = null,
    val progress: Float? = null,
    val persistent: Boolean = false,
    val error: Boolean = false,
    val indeterminate: Boolean = false,
    val replaceId: Long? = null,
    val id: Long = replaceId ?: System.nanoTime(),
)
