package `fun`.bririvik.meet

enum class VideoQuality(val label: String, val width: Int, val height: Int, val fps: Int) {
    LOW("Düşük (360p)", 640, 360, 15),
    MEDIUM("Orta (540p)", 960, 540, 24),
    HD("Yüksek (720p)", 1280, 720, 30)
}
