/*
 * Adapts an (index, category) key function to an index-only key lookup over items.
 */
package com.dorvaza.stardust_story

private class EmojiCategoryKey(
    private val key: (Int, EmojiCategory) -> Any,
    private val items: List<EmojiCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
