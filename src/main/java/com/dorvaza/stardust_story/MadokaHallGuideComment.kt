package com.dorvaza.stardust_story

// 用于存储攻略评论
internal data class MadokaHallGuideComment(val id: Int, val name: String, val content: String, val time: String, val parentId: Int = 0, val replyToName: String? = null, val subComments: List<MadokaHallGuideComment> = emptyList())
