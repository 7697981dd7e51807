/*
 * Turns an index into contentType(items[index]), which may be null; an out-of-range index throws.
 */
package com.dorvaza.stardust_story

/**
 * ItemContentTypeLookup：按下标取 items[index]，返回其 contentType。
 */
private class ItemContentTypeLookup(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
