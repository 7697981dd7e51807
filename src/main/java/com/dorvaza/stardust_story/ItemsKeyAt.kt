/*
 * Adapts a per-item key function to index lookup by fetching items[index] first.
 */
package com.dorvaza.stardust_story

class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
