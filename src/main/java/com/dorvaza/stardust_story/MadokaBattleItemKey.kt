/*
 * Turns a per-item key function into an index lookup: the index picks an entry from items, and
 * that entry's key is returned.
 */
package com.dorvaza.stardust_story

@Suppress("unused")
class MadokaBattleItemKey(
    private val key: Function1<Any?, Any>,
    private val items: kotlin.collections.List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
