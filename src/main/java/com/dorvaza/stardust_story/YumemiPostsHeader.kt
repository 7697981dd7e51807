/*
 * Draws the header row of a featured-posts list: a bold title at the left and a small "全部 ›" link
 * at the right. Clicking the link sets the shared showAllPosts flag to true, leaving it to the
 * flag's owner to react. Being a LazyItemScope extension, it is called inside a lazy list item.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.YumemiPostsHeader(showAllPosts: MutableState<Boolean>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 18.dp, end = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text("精选帖子", color = YumemiInk, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        // As the only weighted child, it takes all spare width and pushes the link to the far end
        // of the row.
        Spacer(Modifier.weight(1f))
        Text(
            "全部 ›",
            color = YumemiMuted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.bouncyClickable(0.95f) { showAllPosts.value = true }
        )
    }
}
