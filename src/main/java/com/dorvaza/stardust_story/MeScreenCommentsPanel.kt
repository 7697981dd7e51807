/*
 * Renders CommentsContent and turns a tapped comment into navigation by writing caller-owned
 * states. Clearing showPanel hides the panel first, and then the comment's id goes to whichever
 * state matches its source type.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun MeScreenCommentsPanel(
    context: Context,
    showPanel: MutableState<String?>,
    jumpStageId: MutableIntState,
    jumpMemoryId: MutableIntState,
    jumpPost: MutableState<Pair<FeedPost, String>?>
) {
    // Closes the panel and routes to the comment's source: stage notes, memories, or a placeholder feed post
    val onJump = remember {
        { itemId: Int, sourceType: String ->
            showPanel.value = null
            // Unknown source types yield a FeedPost carrying only itemId, paired with the source
            // type.
            when(sourceType) {
                "stage_notes" -> jumpStageId.intValue = itemId
                "clannad_memory" -> jumpMemoryId.intValue = itemId
                else -> jumpPost.value = FeedPost(itemId, "", "", 0, 0, "", "") to sourceType
            }
        }
    }
    CommentsContent(context, onJump)
}
