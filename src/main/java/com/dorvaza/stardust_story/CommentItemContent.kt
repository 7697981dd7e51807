/*
 * Renders one comment row of a lazy list by looking up the comment at the given index and passing
 * it to CommentItem with click handlers. The handlers write into the shared MutableState holders
 * supplied by the caller: reply target and input text, the selected main comment and sub-sheet
 * flag, and the selected user profile.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

class CommentItemContent(
    private val comments: List<Comment>,
    private val allEmojiMap: Map<String, String>,
    private val focusManager: FocusManager,
    private val replyTarget: MutableState<Comment?>,
    private val inputText: MutableState<String>,
    private val selectedMainComment: MutableState<Comment?>,
    private val showSubSheet: MutableState<Boolean>,
    private val selectedUserProfile: MutableState<SelectedUserProfile?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The reply handler is rebuilt whenever focusManager changes; the other two keyless
        // remember calls keep the first handler built while this item stays in composition.
        CommentItem(
            comment = comments[index],
            allEmojiMap = allEmojiMap,
            onReplyClick = remember(focusManager) { ReplyTargetClick(focusManager, replyTarget, inputText) },
            onClick = remember { SelectMainCommentClick(selectedMainComment, showSubSheet) },
            onAvatarClick = remember { SelectUserProfileClick(selectedUserProfile) }
        )
    }
}
