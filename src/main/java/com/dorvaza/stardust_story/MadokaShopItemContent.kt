/*
 * Renders one cell of a shop grid from shared Compose state. It reads the item at the given index
 * from the shop list and compares its price with the player's gold, then shows icon, name, price,
 * stock and a buy button. The cell only reads the list and gold; tapping the button writes the
 * pending item and quantity, leaving the purchase itself to whatever observes those two states.
 * Because invoke extends LazyGridItemScope, it must be called inside a lazy grid item block.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The four states are shared with the caller, so reading their values inside invoke makes the cell
 * recompose when the list or gold changes.
 */
class MadokaShopItemContent(
    private val shopItems: MutableState<List<ShopItemInfo>>,
    private val myGold: MutableIntState,
    private val pendingBuyItem: MutableState<ShopItemInfo?>,
    private val buyQuantity: MutableIntState
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // The index must be below the list size, or the list lookup throws.
        val item = shopItems.value[index]
        // Only a stock of exactly zero counts as sold out, because a negative stock means
        // unlimited.
        val soldOut = (item.stock == 0)
        // Equal amounts are affordable: an item priced 50 can be bought with exactly 50 gold.
        val canAfford = (myGold.intValue >= item.price)
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color(0x1AFFFFFF), RoundedCornerShape(10.dp))
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                GameMapIcon(item.icon, 40.dp)
            }
            Spacer(Modifier.height(6.dp))
            Text(item.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Text("💰 ${item.price}", color = GameGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            // A stock of -1 shows the infinity sign, while 3 shows 3.
            Text(
                text = if (item.stock < 0) "库存: ∞" else "库存: ${item.stock}",
                color = Color.Gray,
                fontSize = 10.sp
            )
            Spacer(Modifier.height(8.dp))
            val enabled = (!soldOut && canAfford)
            // A disabled button gets a flat gray fill. Its label checks sold-out before gold, so
            // an item that is both sold out and unaffordable shows the sold-out text.
            val bg = if (enabled) Brush.horizontalGradient(listOf(GamePink, GamePinkDark)) else SolidColor(Color(0xFF555555))
            // Clicking opens the purchase dialog for this item with quantity reset to 1
            Box(
                modifier = Modifier.fillMaxWidth().height(28.dp).clip(RoundedCornerShape(8.dp)).background(bg)
                    .clickable(enabled = enabled) { pendingBuyItem.value = item; buyQuantity.intValue = 1 },
                contentAlignment = Alignment.Center
            ) { Text(if (soldOut) "售罄" else if (!canAfford) "金币不足" else "购买", color = if (enabled) Color.White else Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
