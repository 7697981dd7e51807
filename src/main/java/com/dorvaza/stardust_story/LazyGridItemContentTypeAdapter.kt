/*
 * Gives the content type for a grid index by applying contentType to items[index].
 */
package com.dorvaza.stardust_story

class LazyGridItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
