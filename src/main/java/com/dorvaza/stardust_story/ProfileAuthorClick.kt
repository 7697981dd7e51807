/*
 * A no-argument callback that sets profileAuthor to the author it was built with.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class ProfileAuthorClick(
    private val author: DjAuthor,
    private val profileAuthor: MutableState<DjAuthor?>
) : () -> Unit {
    override fun invoke() {
        profileAuthor.value = author
    }
}
