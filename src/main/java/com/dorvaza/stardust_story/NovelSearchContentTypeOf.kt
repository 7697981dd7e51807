/*
 * Turns a per-item contentType lambda into an index-based one via items[index]; a bad index
 * throws.
 */
package com.dorvaza.stardust_story

class NovelSearchContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
