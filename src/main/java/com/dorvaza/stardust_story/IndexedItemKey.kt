/*
 * Maps an index to the key of the item at that position in items.
 */
package com.dorvaza.stardust_story

class IndexedItemKey(
    val key: (Any?) -> Any,
    val items: List<*>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any = key(items[index])
}
