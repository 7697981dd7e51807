/*
 * Turns a per-item key function into an index-based one for lazy list items.
 */
package com.dorvaza.stardust_story

/** Maps an item index to the key of the item at that index. */
class ItemKeyFn(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
