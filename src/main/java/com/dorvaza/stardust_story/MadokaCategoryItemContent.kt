/*
 * Renders one category chip in a lazy list. The item at the given index supplies a key and a
 * label, and the chip shows that label plus the number of characters matching the key. Tapping the
 * chip writes the key into the shared current-category state. Both MutableState values are shared
 * with the caller, so reading them here makes the chip recompose when they change.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Called as the item content of a lazy list with the scope and index, so items must cover every
 * index the list passes in.
 */
class MadokaCategoryItemContent(
    private val items: List<Pair<String, String>>,
    private val characters: MutableState<List<MadokaCharacter>>,
    private val currentCat: MutableState<String>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Each pair is destructured as (category key, display label), and an index outside items
        // throws here.
        val (key, label) = items[index]
        val count = run {
            val chars by characters
            // The key "all" counts every character, and any other key counts characters whose type
            // equals it: types [a, b, a] with key a gives 2, and an empty list gives 0.
            if (key == "all") chars.size else chars.count { it.type == key }
        }
        // Selection is a plain string comparison, so only chips whose key equals the current
        // category are highlighted.
        val isSelected = currentCat.value == key
        // The click lambda is remembered per key, so the same instance survives recomposition
        // until the key changes; it only assigns the key, and the highlight follows once the state
        // is read again.
        val onClick = remember(key) { { currentCat.value = key } }
        // Shadow and clip share the same 13.dp rounded shape, and padding comes after the click
        // modifier, so the padded area is part of the tap target; selected chips get a
        // pink-to-purple gradient with a tinted shadow, others plain white with a transparent
        // shadow colour.
        Box(
            Modifier
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(13.dp),
                    spotColor = if (isSelected) purple.copy(alpha = 0.5f) else Color.Transparent
                )
                .clip(RoundedCornerShape(13.dp))
                .background(
                    if (isSelected) Brush.linearGradient(
                        listOf(
                            Color(0xFFFF8FB8),
                            Color(0xFFA78BFA)
                        )
                    )
                    else Brush.linearGradient(
                        listOf(Color.White, Color.White)
                    )
                )
                .bouncyClickable(
                    pressScale = 0.95f,
                    onClick = onClick
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = label,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isSelected) Color.White else ink2
                )
                Spacer(Modifier.width(3.dp))
                // The count follows the label after a 3.dp gap and is drawn in a dimmer colour
                // than the label in both states.
                Text(
                    text = "$count",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isSelected) Color.White.copy(alpha = 0.7f) else muted
                )
            }
        }
    }
}
