package `fun`.bririvik.kit

/** Güncelleme durumu. */
sealed interface UpdateState {
    /** Güncelleme denetleniyor. */
    data object Checking : UpdateState

    /** Yüklü sürüm güncel. */
    data object UpToDate : UpdateState

    /** Yeni bir sürüm mevcut. */
    data class Available(val info: UpdateInfo) : UpdateState

    /** [info] indiriliyor; [percent] ilerleme yüzdesi. */
    data class Downloading(val info: UpdateInfo, val percent: Int) : UpdateState

    /** Güncelleme başarısız oldu; [info] bilinmiyorsa null. */
    data class Failed(val info: UpdateInfo?, val message: String) : UpdateState

    /** Boşta. */
    data object Idle : UpdateState
}
