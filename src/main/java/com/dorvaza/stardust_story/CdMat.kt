package com.dorvaza.stardust_story

/** 原料条目 */
data class CdMat(val key: String, val name: String, val emoji: String, val category: String)
