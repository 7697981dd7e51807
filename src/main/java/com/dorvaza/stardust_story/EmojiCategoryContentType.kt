/*
 * Gives every category index the content type null, so all rows share one type.
 */
package com.dorvaza.stardust_story

private class EmojiCategoryContentType(
    private val items: List<EmojiCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
