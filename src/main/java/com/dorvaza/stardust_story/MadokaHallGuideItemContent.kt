/*
 * Renders the guide card at items[index], with open and like handlers bound to that guide and the
 * shared state.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MadokaHallGuideItemContent(
    items: List<MadokaHallGuide>,
    state: MadokaHallState,
    index: Int,
) {
    val guide = items[index]
    // Keyed on state and guide, so both handlers are rebuilt only when either of them changes.
    val onOpen = remember(state, guide) { MadokaHallGuideOpen(state, guide) }
    val onLike = remember(state, guide) { MadokaHallGuideLike(state, guide) }
    MadokaHallGuideCard(guide, onOpen, onLike)
}
