/*
 * Turns an item key function into an index key by looking up items.
 */
package com.dorvaza.stardust_story

class GuildSquareItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }

}
