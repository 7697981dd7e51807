/*
 * Turns a per-item content-type function into the index-based form that LazyRow items takes.
 */
package com.dorvaza.stardust_story

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeFn(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
