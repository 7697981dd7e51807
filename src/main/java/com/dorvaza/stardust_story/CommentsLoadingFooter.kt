/*
 * Draws the footer under the comment list, showing a spinner, an end-of-list note or nothing,
 * based on three shared states owned elsewhere.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

class CommentsLoadingFooter(
    private val isLoading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>
)
{
    @Composable
    fun LazyItemScope.Content() {
        // The padded full-width box is always emitted, so the footer keeps its vertical space even
        // when it shows nothing.
        Box(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // Loading takes priority over the end note. The note appears only when no more pages
            // remain and at least one comment exists, so an empty list never shows it.
            if (isLoading.value) {
                CircularProgressIndicator(
                    modifier = androidx.compose.ui.Modifier.size(20.dp),
                    color = purple
                )
            } else if (!hasMore.value && comments.value.isNotEmpty()) {
                Text("已经到底啦~", color = muted, fontSize = 12.sp)
            }
        }

    }
}
