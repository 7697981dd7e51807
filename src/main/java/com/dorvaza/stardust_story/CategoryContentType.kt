/*
 * Yields null as the content type for every valid index.
 */
package com.dorvaza.stardust_story

class CategoryContentType(
    private val categories: List<EmojiCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return categories[index].let { null }
    }
}
