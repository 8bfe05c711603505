/*
 * Votes map each voter id to one option index, so each voter counts once in totalVotes.
 */
package `fun`.bririvik.meet

/**
 * Odada açılan bir anket.
 */
data class PollItem(
    val id: String,
    val question: String,
    val by: String,
    val options: List<String>,
    /** id -> seçenek indexi */
    val votes: Map<String, Int> = emptyMap(),
    val ts: Long = System.currentTimeMillis(),
) {
    /**
     * An index that no voter chose, including one outside options, gives 0.
     */
    fun countFor(index: Int): Int = votes.values.count { it == index }
    val totalVotes: Int get() = votes.size
}
