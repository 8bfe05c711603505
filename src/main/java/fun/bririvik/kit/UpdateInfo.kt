package `fun`.bririvik.kit

/** Bir güncelleme sürümünü betimleyen bilgi. */
data class UpdateInfo(
    val code: Int,
    val name: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
)
