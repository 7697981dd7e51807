/*
 * Public value record of one announcement, where all five fields, including time, are plain
 * strings without defaults.
 */
package com.dorvaza.stardust_story

data class Announcement(
    val type: String,
    val title: String,
    val content: String,
    val sender: String,
    val time: String,
)
