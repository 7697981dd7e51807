/*
 * Turns a per-item content-type function into an index lookup: the index picks an entry from
 * items, and that entry's type is returned.
 */
package com.dorvaza.stardust_story

@Suppress("unused")
class MadokaBattleItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: kotlin.collections.List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
