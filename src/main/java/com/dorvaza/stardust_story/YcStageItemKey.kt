/*
 * Maps a list index to the key of its item.
 */
package com.dorvaza.stardust_story

internal class YcStageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
