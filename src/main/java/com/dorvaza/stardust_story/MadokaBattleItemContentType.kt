/*
 * Turns a per-item content-type function into an index lookup: the index picks an entry from
 * items, and that entry's type is returned.
 */
package com.dorvaza.stardust_story

@Suppress("unused")
class MadokaBattleItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: kotlin.collections.List<Any?>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // A non-Number index throws ClassCastException, and fractional numbers are truncated by
        // toInt.
        return invoke(index = (index as Number).toInt())
    }

    operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
