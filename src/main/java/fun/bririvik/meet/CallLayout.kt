/*
 * Call view layouts, grid or spotlight, each with a label.
 */
package `fun`.bririvik.meet

enum class CallLayout(val label: String) {
    GRID("Izgara"),
    SPOTLIGHT("Odak")
}
