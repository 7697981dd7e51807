/*
 * Draws one row of a lazy list of recommended users: it casts the item at the given index to
 * `RecommendUser` and shows it with `UserRow`. The follow callback is a `RecommendUserAction` kept
 * in composition and shared with the `recommends` state of every row. When the change flags show
 * that neither scope nor index changed and the composer is skipping, the body is skipped.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

class ItemContent(
    private val items: List<*>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val recommends: MutableState<List<RecommendUser>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope bits unset, the composer is asked and dirty gets 0x04 when
        // it differs or 0x02 when it does not; the index check below does the same with 0x20 and
        // 0x10.
        if (changed and 0x0000000e == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x00000004 else 0x00000002
        }
        if (changed and 0x00000070 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x00000020 else 0x00000010
        }
        // Skip when neither the scope nor the index changed
        if (dirty and 0x000002db == 0x00000092 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -0x1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // The cast throws `ClassCastException` for any entry that is not a `RecommendUser`, so
            // items must hold only those.
            val item = items[index] as RecommendUser
            composer.startReplaceableGroup(247689050)
            sourceInformation(composer, "C*472@19837L1015,470@19759L1111:HomeScreen.kt#qy05q5")
            composer.startReplaceableGroup(-269102295)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val invalid = composer.changed(item) or composer.changedInstance(context) or
                composer.changedInstance(coroutineScope)
            // `cache` returns the stored action unless invalid is true, so the row keeps the same
            // callback while item, context and scope stay unchanged.
            val followAction = composer.cache(invalid) {
                RecommendUserAction(
                    context, item,
                    coroutineScope,
                    recommends
                )
            }
            composer.endReplaceableGroup()
            UserRow(item, followAction, composer, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
