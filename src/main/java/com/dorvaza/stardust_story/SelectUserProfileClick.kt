/*
 * Avatar tap on a comment: stores the comment's author as the user whose profile card is asked for.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

class SelectUserProfileClick(
    private val selectedUserProfile: MutableState<SelectedUserProfile?>,
) : (Comment) -> Unit {
    override fun invoke(comment: Comment) {
        selectedUserProfile.value = SelectedUserProfile(comment.userId, comment.author, comment.avatar)
    }
}
