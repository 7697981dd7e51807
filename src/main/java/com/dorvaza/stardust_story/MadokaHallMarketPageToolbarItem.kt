/*
 * Lazy-list item that renders the market toolbar using the shared hall state.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MadokaHallMarketPageToolbarItem(state: MadokaHallState) {
    MadokaHallMarketToolbar(state = state)
}
