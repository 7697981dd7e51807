/*
 * Maps a list index to the key of the item at that position.
 */
package com.dorvaza.stardust_story

import kotlin.jvm.functions.Function1

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
