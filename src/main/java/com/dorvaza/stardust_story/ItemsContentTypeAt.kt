/*
 * Adapts a per-item content-type function to index lookup by applying it to items[index].
 */
package com.dorvaza.stardust_story

import kotlin.jvm.internal.Lambda

class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
