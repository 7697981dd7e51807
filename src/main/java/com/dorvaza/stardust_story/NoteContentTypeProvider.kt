/*
 * Maps a list index to the content type computed for the note at that index.
 */
package com.dorvaza.stardust_story

internal class NoteContentTypeProvider(
    private val contentType: (SnNote) -> Any?,
    private val items: List<SnNote>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
