/*
 * Maps a list index to the key of the tag at that index.
 */
package com.dorvaza.stardust_story

internal class TagKeyProvider(
    private val key: (SnTag) -> Any?,
    private val items: List<SnTag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
