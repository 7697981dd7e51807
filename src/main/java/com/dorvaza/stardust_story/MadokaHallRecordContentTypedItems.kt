/*
 * Lets a per-item content type function serve an index-based lookup, passing null results through.
 */
package com.dorvaza.stardust_story

// Maps an index to the content type of the item at that position.
class MadokaHallRecordContentTypedItems(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items makes the list access throw.
        return contentType.invoke(items[index])
    }
}
