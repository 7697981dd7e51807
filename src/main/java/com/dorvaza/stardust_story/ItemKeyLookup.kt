/*
 * Turns an index into key(items[index]); an out-of-range index throws.
 */
package com.dorvaza.stardust_story

/**
 * ItemKeyLookup：按下标取 items[index]，返回其 key。
 */
private class ItemKeyLookup(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
