/*
 * Maps a list index to the key of the note at that index.
 */
package com.dorvaza.stardust_story

internal class NoteKeyProvider(
    private val key: (SnNote) -> Any?,
    private val items: List<SnNote>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
