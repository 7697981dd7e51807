/*
 * Maps a list index to key(items[index]); an out-of-range index throws.
 */
package com.dorvaza.stardust_story

class NovelSearchKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
