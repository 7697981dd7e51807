/*
 * Turns an index into contentType(items[index]). An out-of-range index throws
 * IndexOutOfBoundsException.
 */
package com.dorvaza.stardust_story

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
