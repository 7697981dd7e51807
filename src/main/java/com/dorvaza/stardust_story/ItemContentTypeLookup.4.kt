/*
 * Turns an item content-type function into an index lookup; indexes must lie within items.
 */
package com.dorvaza.stardust_story

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
