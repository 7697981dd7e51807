/*
 * Turns an item key function into one that takes a list position.
 */
package com.dorvaza.stardust_story

internal class ItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
