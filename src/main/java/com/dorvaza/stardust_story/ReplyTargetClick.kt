/*
 * Reply tap on a comment: the comment becomes the reply target, the unsent text is cleared and focus
 * leaves the list, so the input bar shows "回复 @name".
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class ReplyTargetClick(
    private val focusManager: FocusManager,
    private val replyTarget: MutableState<Comment?>,
    private val inputText: MutableState<String>,
) : (Comment) -> Unit {
    override fun invoke(comment: Comment) {
        replyTarget.value = comment
        inputText.value = ""
        focusManager.clearFocus()
    }
}
