/*
 * Shows a market item's attack bonus as a single stat badge.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.Composable

@Composable
internal fun MadokaHallMarketItemDetailContent(item: MadokaHallMarketItem) {
    InventoryStatBadge("攻击 +${item.atk}")
}
