/*
 * Footer item for a lazy search-result list. It shows a small spinner while a load is running, or
 * otherwise a rounded white "加载更多" button. The button calls loadMoreSearchBooks with the shared
 * query, loading, hasMore, page and books holders. Reading isLoading.value here makes any change
 * to it recompose this item and swap the branch.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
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

@Composable
fun LazyItemScope.LoadMoreItem(
    scope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    books: MutableState<List<SearchBook>>,
) {
    // Full width with vertical padding keeps the footer centred under the list whichever branch is
    // shown.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner and the button are exclusive, so no tap can be made while isLoading is true.
        if (isLoading.value) {
            CircularProgressIndicator(Modifier.size(20.dp), color = purple)
        } else {
            // The click handler is only rebuilt when the scope or context changes.
            val onLoadMore: () -> Unit = remember(scope, context) {
                { scope.loadMoreSearchBooks(query, isLoading, hasMore, context, page, books) }
            }
            // The remembered lambda captures the state holder objects rather than their values, so
            // a tap hands over the live holders even though the lambda is built once.
            Box(
                Modifier
                    .clip(RoundedCornerShape(30.dp)).background(Color.White)
                    .bouncyClickable { onLoadMore() }
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text("加载更多", color = violet, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
