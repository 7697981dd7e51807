/*
 * Turns a per-item content-type function into an index-based one, applying it to items[index] on
 * each call.
 */
package com.dorvaza.stardust_story

class MadokaGridItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
