/*
 * Adapts a per-item content-type function to index lookup by applying it to items[index].
 */
package com.dorvaza.stardust_story

class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
