/*
 * The user whose profile card a comment avatar tap asks for: id, nickname and avatar.
 */
package com.dorvaza.stardust_story

data class SelectedUserProfile(val userId: Int, val nickname: String, val avatar: String)
