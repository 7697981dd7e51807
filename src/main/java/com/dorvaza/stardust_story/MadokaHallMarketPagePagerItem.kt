/*
 * Lazy-list item for the market pager. Selecting a page writes it to state.marketCurrentPage,
 * which is what the pager receives as currentPage.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MadokaHallMarketPagePagerItem(state: MadokaHallState) {
    MadokaHallMarketPager(
        currentPage = state.marketCurrentPage,
        totalPages = state.marketTotalPages,
        onPageSelected = { page -> state.marketCurrentPage = page },
    )
}
