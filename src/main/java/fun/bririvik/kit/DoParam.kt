/*
 * Describes one command parameter; its defaults make it a required string without options.
 */
package `fun`.bririvik.kit

class DoParam(
    val ad: String,
    val tur: String = "string",
    val aciklama: String = "",
    val zorunlu: Boolean = true,
    val secenekler: List<String> = emptyList(),
)
