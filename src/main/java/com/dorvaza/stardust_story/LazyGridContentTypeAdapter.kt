/*
 * Maps a grid index to a content type by calling contentType on items[index].
 */
package com.dorvaza.stardust_story

class LazyGridContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
