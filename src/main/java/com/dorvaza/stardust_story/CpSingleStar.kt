package com.dorvaza.stardust_story

/** 单颗星 */
data class CpSingleStar(
    val id: String,
    val name: String,
    val emoji: String,
    val c1: Long,
    val c2: Long,
    val x: Float,
    val y: Float,
)
