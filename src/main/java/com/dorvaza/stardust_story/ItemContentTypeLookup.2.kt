/*
 * Maps a list index to the content type of the item there; out-of-range indices throw.
 */
package com.dorvaza.stardust_story

import kotlin.jvm.functions.Function1

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
