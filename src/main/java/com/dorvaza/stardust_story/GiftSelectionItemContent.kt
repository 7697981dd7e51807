/*
 * Draws one cell of a gift-picking grid from the JSON item at the given index of the shared
 * itemsState list. A tap writes the item's id into selectedItemIdState, and the cell is
 * highlighted when that id matches the stored selection. Items without a "gift" action are dimmed
 * and marked. Taps are disabled for them, and for every cell while isSubmittingState is true.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * The three states are shared with whoever owns the grid: itemsState is read by index, the
 * selection is both read and written here, and the submitting flag is only read.
 */
internal class GiftSelectionItemContent(
    private val itemsState: MutableState<List<JSONObject>>,
    private val selectedItemIdState: MutableState<Int?>,
    private val isSubmittingState: MutableState<Boolean>,
) {
    /**
     * index must be within itemsState.value, or the list lookup throws.
     */
    @Composable
    fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        val gift: JSONObject =
            itemsState.value[index]
        // optInt gives 0 when "id" is missing, so such items all match a stored selection of 0.
        val itemId: Int = gift.optInt("id")
        val itemName: String = gift.optString("name")
        val itemIcon: String = gift.optString("icon")
        val quantity: Int = gift.optInt("quantity")
        // For example, a stored selection of 7 and an id of 7 give 1, while a null selection never
        // matches.
        val selected: Int =
            if (selectedItemIdState.value == itemId) 1 else 0
        val actions: JSONArray? = gift.optJSONArray("actions")
        // Only items whose actions include "gift" can be picked
        var hasGift = 0
        if (actions != null) {
            // A match at any position counts, so ["use","gift"] gives 1, and a missing array
            // leaves 0.
            for (i in 0 until actions.length()) {
                val action =
                    actions.getString(i)
                if (action == "gift") {
                    hasGift = 1
                }
            }
        }
        // Clipping comes before the background, so the fill follows the rounded corners.
        val cellModifier: Modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected != 0) Color(
                    4294964450L
                ) else Color(4294572030L)
            )
            .border(
                width =
                    if (selected != 0) 2.dp else 1.dp,
                color =
                    if (selected != 0) Color(4294937179L) else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
        val clickable = hasGift != 0 && !isSubmittingState.value
        // Keying on itemId rebuilds the lambda when a reused cell shows another item, so a tap
        // never stores a stale id.
        val onSelect: () -> Unit = remember(itemId) {
            { selectedItemIdState.value = itemId }
        }
        // The padding is applied after clickable, so the padded area also takes taps.
        val modifier: Modifier =
            cellModifier
                .clickable(enabled = clickable, onClick = onSelect)
                .padding(vertical = 8.dp)
        Column(
            modifier = modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    itemIcon,
                    modifier = Modifier.alpha(
                        if (hasGift != 0) 1.0f else 0.3f
                    ),
                    fontSize = 24.sp
                )
                // The Box centres this marker over the dimmed icon.
                if (hasGift == 0) {
                    Text(
                        "\uD83D\uDEAB",
                        fontSize = 16.sp
                    )
                }
            }
            Spacer(
                Modifier.height(4.dp)
            )
            // One line with an ellipsis keeps long names from changing the cell height.
            Text(
                itemName,
                color = if (hasGift != 0) ink2 else muted,
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                "×$quantity",
                color = muted,
                fontSize = 8.sp
            )
        }
    }
}
