/*
 * Adapts a per-item key function to index-based lookup.
 */
package com.dorvaza.stardust_story

// Maps a list index to the key of the item at that index.
class MadokaHallGuideKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    /**
     * Index must lie within items.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index]) }
}
