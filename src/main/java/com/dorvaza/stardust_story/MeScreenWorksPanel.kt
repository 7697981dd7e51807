/*
 * Shows the works list and turns a picked item into a navigation request: the panel is closed,
 * then either a post jump or a novel jump is written to shared state.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// WorksPanel lazy wrapper
internal class MeScreenWorksPanel(
    private val context: Context,
    private val showPanel: MutableState<String?>,
    private val jumpPost: MutableState<Pair<FeedPost, String>?>,
    private val jumpNovelId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
        val show: (Int, String) -> Unit = remember {
            { id, type ->
                showPanel.value = null
                // Dynamic items get a FeedPost holding only the id, with empty strings and zeros
                // elsewhere, tagged "posts"; every other type is treated as a novel id.
                if (type == "dynamic") jumpPost.value = Pair(FeedPost(id, "", "", 0, 0, "", ""), "posts")
                else jumpNovelId.value = id
            }
        }
        WorksContent(context, show)
    }
}
