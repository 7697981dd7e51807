/*
 * Turns a per-item contentType function into an index-based one by reading items[index] and
 * returning contentType of that item.
 */
package com.dorvaza.stardust_story

class MadokaItemContentType(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * An index outside the bounds of items makes the list lookup throw.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
