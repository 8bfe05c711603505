/*
 * Renders one lazy-list item as a horizontal line of participant tiles. items[index] holds the
 * participants of that line, placed in a full-width Row node 210 dp tall, top-aligned, with 8 dp
 * gaps. Every tile gets weight 1 and a remembered callback that hands its participant to onPin. A
 * line with exactly one participant also gets a weighted Spacer. The body is skipped under the
 * same change-bit test used for single tiles.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

class VideoStageRowItem(private val items: List<List<Participant>>, private val onPin: (Participant) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /*
        152@7074L22:LazyDsl.kt#428nma
    */
    override fun invoke(p0: LazyItemScope, p1: Int, p2: Composer, p3: Int) {
        val composer = p2
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        val dirty = p3
        var dirty0 = dirty
        // When both scope bits of p3 are zero, the composer decides: 0b0100 marks the scope as
        // changed, 0b0010 as unchanged.
        if ((dirty and 0b0110) == 0) {
            val scope = p0
            dirty0 = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The index check works the same way, four bits higher: 0b00100000 means changed and
        // 0b00010000 means unchanged.
        if ((dirty and 0b00110000) == 0) {
            val index = p1
            dirty0 = dirty0 or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skipping needs both the scope and the index marked unchanged and the composer to allow
        // it. Any change recomposes the whole line.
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
            // index must be below items.size, otherwise this throws.
            val row = this.items[index]
            composer.startReplaceGroup(-1548690202)
            val modifier = Modifier.fillMaxWidth().height(210.dp)
            val horizontalArrangement = Arrangement.spacedBy(8.dp)
            // Row layout holding the tiles of this line
            sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
            val verticalAlignment = Alignment.Top
            val measurePolicy = rowMeasurePolicy(horizontalArrangement, verticalAlignment, composer, 6)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val keyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val factory = ComposeUiNode.Constructor
            val materialized = composer.materializeModifier(modifier)
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) invalidApplier()
            // The node is created on first insertion and reused afterwards. The updater then
            // writes the measure policy, locals and modifier onto it on each pass.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only on insertion or when it differs from the
            // stored value.
            if (composer.inserting || (composer.rememberedValue() != keyHash)) {
                composer.updateRememberedValue(keyHash)
                composer.apply(keyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            composer.startReplaceGroup(1507760953)
            // Each participant opens its own group, so its callback is remembered per position.
            // For three participants, each tile gets one third of the width left after two 8 dp
            // gaps.
            for (participant in row) {
                composer.startReplaceGroup(1024716626)
                // The callback is rebuilt only if onPin or this participant changed, or nothing is
                // stored yet.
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
                    with(rowScope) { Modifier.weight(1f) }.fillMaxSize(),
                    false,
                    composer,
                    0,
                    8,
                )
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1507766162)
            // A single tile only takes half of the line
            if (row.size == 1) {
                // The Spacer also has weight 1, so one tile and the Spacer each get (width minus 8
                // dp) / 2. An empty line draws neither tiles nor Spacer.
                Spacer(with(rowScope) { Modifier.weight(1f) }, composer, 0)
            }
            composer.endReplaceGroup()
            // These end calls close, in reverse order, the markers, node and group opened above.
            // The order must mirror the starts or the group structure breaks.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
