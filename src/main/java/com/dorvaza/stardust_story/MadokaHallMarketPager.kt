/*
 * The market's page selector: one chip per page, the current one filled; a tap hands the page on.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws chips 1 through totalPages; when totalPages is zero or negative the range is empty and no
 * chip is drawn. A tap only reports its page through onPageSelected, so the filled chip moves only
 * after the caller passes a new currentPage.
 */
@Composable
fun MadokaHallMarketPager(currentPage: Int, totalPages: Int, onPageSelected: (Int) -> Unit) {
    // spacedBy with CenterHorizontally keeps 6dp gaps and centres the whole group, so three chips
    // sit in the middle of the row rather than at its start.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)) {
        (1..totalPages).forEach { page ->
            val sel = page == currentPage
            Text(
                "$page", color = if (sel) MadokaHallWhite else MadokaHallRedDark, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (sel) MadokaHallRedDark else MadokaHallWhite)
                    .bouncyClickable { onPageSelected(page) }.padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}
