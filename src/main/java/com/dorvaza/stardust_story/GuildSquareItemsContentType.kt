/*
 * Turns an item content-type function into an index-based one; an out-of-range index throws.
 */
package com.dorvaza.stardust_story

class GuildSquareItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any?{
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }

}
