/*
 * Tap on a main comment: makes it the selected comment and opens its sub-comment sheet.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

class SelectMainCommentClick(
    private val selectedMainComment: MutableState<Comment?>,
    private val showSubSheet: MutableState<Boolean>,
) : (Comment) -> Unit {
    override fun invoke(comment: Comment) {
        selectedMainComment.value = comment
        showSubSheet.value = true
    }
}
