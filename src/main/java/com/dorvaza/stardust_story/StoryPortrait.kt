/*
 * Holds pos, sprite, name and isSpeaker, with pos defaulting to "center".
 */
package com.dorvaza.stardust_story

data class StoryPortrait(val pos: String = "center", val sprite: String = "", val name: String = "", val isSpeaker: Boolean = false)
