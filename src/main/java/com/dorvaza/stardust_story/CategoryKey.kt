/*
 * Adapts a two-argument key function into an index-only key lookup over the categories.
 */
package com.dorvaza.stardust_story

class CategoryKey(
    private val key: (Int, EmojiCategory) -> Any,
    private val categories: List<EmojiCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, categories[index])
    }
}
