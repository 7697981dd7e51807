/*
 * Click handler that opens the market modal by storing the item's id in state.
 */
package com.dorvaza.stardust_story

internal class MadokaHallMarketItemSelect(
    private val state: MadokaHallState,
    private val item: MadokaHallMarketItem,
) : () -> Unit {
    override fun invoke() {
        state.itemModalState = MadokaHallItemModalState.Market(item.id)
    }
}
