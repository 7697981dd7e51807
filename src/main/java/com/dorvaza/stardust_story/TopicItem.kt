/*
 * Draws one topic chip in a lazy list, picking a JSON topic object from a shared list by index.
 * The title, id and source_type fields are read with the opt accessors, so a missing field yields
 * an empty string or 0 instead of throwing. Tapping the chip writes the id and source type pair
 * into randomJumpPost, the only state it changes.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class TopicItem(
    private val topics: MutableState<List<JSONObject>>,
    private val randomJumpPost: MutableState<Pair<Int, String>?>
) {
    @Composable
    fun LazyItemScope.Content(
        index: Int
    ) {
        // The index must be inside the current topics list, or this call throws.
        val tItem = topics.value[index]
        val tTitle = tItem.optString("title")
        val tId = tItem.optInt("id")
        val tSourceType = tItem.optString("source_type")
        // The shadow is drawn before the clip so it stays visible. Padding comes after the click
        // modifier, so the padded edges are clickable too.
        Box(
            modifier = Modifier
                .shadow(
                    4.dp, RoundedCornerShape(13.dp),
                    spotColor = Color(0xFFC0B5D6).copy(alpha = .3f)
                )
                .clip(RoundedCornerShape(13.dp))
                .background(Color.White)

                .bouncyClickable(0.92f) { randomJumpPost.value = tId to tSourceType }
                .padding(horizontal = 15.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // A single line with an ellipsis keeps every chip one row tall, however long the title
            // is.
            Text(
                "# $tTitle", color = ink2, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
