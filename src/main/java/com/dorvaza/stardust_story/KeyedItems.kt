/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.dorvaza.stardust_story

// 按下标取列表项，再计算其 key
internal class KeyedItems(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
