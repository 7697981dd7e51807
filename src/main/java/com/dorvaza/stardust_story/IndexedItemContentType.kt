/*
 * Maps an index to the content type of the item at that position in items.
 */
package com.dorvaza.stardust_story

class IndexedItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<*>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
