/*
 * Maps a list index to the content type computed for the tag at that index.
 */
package com.dorvaza.stardust_story

internal class TagContentTypeProvider(
    private val contentType: (SnTag) -> Any?,
    private val items: List<SnTag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
