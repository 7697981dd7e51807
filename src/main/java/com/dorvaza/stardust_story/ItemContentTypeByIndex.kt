/*
 * Maps a list index to the content type of the item at that index in items.
 */
package com.dorvaza.stardust_story

internal class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
