/*
 * Maps a list index to the content type of its item.
 */
package com.dorvaza.stardust_story

internal class YcStageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
