/*
 * Renders one lazy-list item as a single participant video tile. It is invoked with the item
 * scope, an index, the composer and a change bitmask. It reads items[index] and reuses or builds a
 * remembered callback that passes that participant to onPin. It then draws ParticipantVideoTile
 * 104 dp wide, filling the remaining space.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class VideoStageParticipantTile(
    private val items: List<Participant>,
    private val onPin: (Participant) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /*
        152@7074L22:LazyDsl.kt#428nma
    */
    override fun invoke(p0: LazyItemScope, p1: Int, p2: Composer, p3: Int) {
        val composer = p2
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        val dirty = p3
        var dirty0 = dirty
        // When both scope bits of p3 are zero, the caller supplied no change state, so the
        // composer is asked instead: 0b0100 records changed and 0b0010 records unchanged.
        if ((dirty and 0b0110) == 0) {
            val scope = p0
            dirty0 = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The index uses the same scheme shifted by four bits: 0b00100000 means changed and
        // 0b00010000 means unchanged.
        if ((dirty and 0b00110000) == 0) {
            val index = p1
            dirty0 = dirty0 or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // For example, dirty0 = 0b010010010 passes the mask, so while the composer is skipping the
        // earlier output is kept. A changed scope leaves bit 0b0010 unset, so the test fails and
        // the tile is redrawn.
        if ((dirty0 and 0b010010011) == 0b010010010 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val index = p1
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty0,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // index must lie in 0 until items.size, otherwise this throws.
            val item = this.items[index]
            composer.startReplaceGroup(-504932939)
            val participant = item
            val onPin = this.onPin
            composer.startReplaceGroup(1507734931)
            // The lambda is rebuilt only when onPin or the participant differs, or when nothing is
            // stored yet. Otherwise the same instance is passed again.
            val invalid = composer.changed(onPin) or composer.changed(participant)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val participant0 = participant
                val onPin0 = onPin
                val value = fun (): Unit? {
                    onPin0(participant0)
                    return Unit
                }
                composer.updateRememberedValue(value)
                remembered = value
            }
            composer.endReplaceGroup()
            ParticipantVideoTile(
                participant,
                remembered as () -> Unit,
                Modifier.width(104.dp).fillMaxSize(),
                true,
                composer,
                3456,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
