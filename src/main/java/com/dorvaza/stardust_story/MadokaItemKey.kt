/*
 * Turns a per-item key function into an index-based one by looking up items[index] and passing
 * that item to key.
 */
package com.dorvaza.stardust_story

class MadokaItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
