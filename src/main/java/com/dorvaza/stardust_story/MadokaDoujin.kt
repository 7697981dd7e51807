package com.dorvaza.stardust_story

// ================ 同人页 ================

internal data class MadokaDoujin(
    val id: Int,
    val title: String,
    val author: String,
    val type: String,
    val likes: Int,
    val comments: Int,
    val coverPath: String = ""
)
