/*
 * Turns a list index into the key of the item there.
 */
package com.dorvaza.stardust_story

class CommunityItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = key(items[index])
}
