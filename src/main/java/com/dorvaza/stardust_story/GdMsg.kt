/*
 * Immutable record of one message: sender name, avatar, text and time.
 */
package com.dorvaza.stardust_story

data class GdMsg(val name: String, val avatar: String, val content: String, val time: String)
