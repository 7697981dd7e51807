/*
 * Immutable photo entry whose defaults let callers supply only an id, with any messages nested as
 * GdMsg values.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

data class GdPhoto(
    val id: Int,
    val emoji: String = "🖼",
    val gradient: List<Color> = listOf(Color(0xFFFBE9EE), Color(0xFFEFE7FA)),
    val imageUrl: String = "",
    val cap: String = "",
    val author: String = "",
    val avatar: String = "",
    val likes: Int = 0,
    val cmts: Int = 0,
    val time: String = "",
    val liked: Boolean = false,
    val msgs: List<GdMsg> = emptyList()
)
