/*
 * Turns an index into key(items[index]). An out-of-range index throws.
 */
package com.dorvaza.stardust_story

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
