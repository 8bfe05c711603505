package `fun`.bririvik.meet

sealed interface Screen {
    data object Home : Screen
    data object Settings : Screen
    data class Lobby(
        val code: String,
        val audioOnly: Boolean = false,
        val isLan: Boolean = false,
        val lanHost: String = "",
        val lanPort: Int = 0
    ) : Screen
    data object Call : Screen
}
