/*
 * Holds speakerName, text and a list of StoryPortrait values, all defaulting to empty.
 */
package com.dorvaza.stardust_story

data class StoryLine(val speakerName: String = "", val text: String = "", val portraits: List<StoryPortrait> = emptyList())
