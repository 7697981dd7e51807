/*
 * Value type holding a user id plus name, avatar URL, content and time strings.
 */
package com.dorvaza.stardust_story

data class CmMsg(val userId: Int, val name: String, val avatarUrl: String, val content: String, val time: String)
