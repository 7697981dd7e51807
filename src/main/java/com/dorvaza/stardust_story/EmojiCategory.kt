/*
 * Immutable emoji group holding a key, a name and string-to-string items.
 */
package com.dorvaza.stardust_story

data class EmojiCategory(
    val key: String,
    val name: String,
    val items: Map<String, String>
)
