/*
 * Draws the footer under the activity list in one of three states: a small spinner while a load
 * runs, a tappable load-more pill while more pages remain, or an end-of-list note. All state comes
 * in as shared MutableState holders owned by the caller. Tapping the pill advances the shared page
 * counter and passes those same holders, with the current tab, to loadActivities.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

// 加载更多 Footer
@Composable
internal fun LazyItemScope.MeScreenActivityFooter(
    isLoadingActivity: MutableState<Boolean>,
    activityHasMore: MutableState<Boolean>,
    activityPage: MutableIntState,
    activityTab: MutableState<String>,
    recentActivities: MutableState<List<NotificationItem>>,
    context: Context,
    scope: CoroutineScope,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first, so while it is true the pill is not composed and cannot be
        // tapped again.
        if (isLoadingActivity.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = purple)
        } else if (activityHasMore.value) {
            // Keyed only on scope and context; the lambda reads page and tab from their holders at
            // tap time, so it sees current values without being rebuilt.
            val onLoadMore = remember(scope, context) {
                {
                    // The page is bumped before the call, so the request asks for the next page:
                    // with the counter at 1, a tap sets it to 2 and passes 2.
                    activityPage.intValue += 1
                    val tab = activityTab.value
                    loadActivities(scope, isLoadingActivity, activityHasMore, context, recentActivities, tab, activityPage.intValue, false)
                }
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(30.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0xFFD8737A), RoundedCornerShape(30.dp))
                    .bouncyClickable(pressScale = 0.92f, onClick = { onLoadMore() })
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "🌸 加载更多",
                    color = Color(0xFFD8737A),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            // Reached only when nothing is loading and activityHasMore is false.
            Text("已经到底了~", color = muted, fontSize = 12.sp)
        }
    }
}
