/*
 * Holds one recommended user's id, nickname and an avatar that may be null.
 */
package com.dorvaza.stardust_story

data class RecommendUser(val id: Int, val nickname: String, val avatar: String?)
