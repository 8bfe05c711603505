/*
 * Returns null for any argument and ignores the value passed in.
 */
package `fun`.bririvik.meet

object VideoStageNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
