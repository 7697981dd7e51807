/*
 * Lets a per-item key function serve an index-based key lookup.
 */
package com.dorvaza.stardust_story

// Maps an index to the key of the item at that position.
class MadokaHallRecordKeyedItems(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items makes the list access throw.
        return key.invoke(items[index])
    }
}
