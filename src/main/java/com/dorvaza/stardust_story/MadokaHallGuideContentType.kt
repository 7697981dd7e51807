/*
 * Adapts a per-item content-type function to index-based lookup over a fixed list.
 */
package com.dorvaza.stardust_story

// Maps a list index to the content type of the item at that index.
class MadokaHallGuideContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    /**
     * The result may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index]) }
}
