/*
 * Turns a per-item key function into an index-based one by looking up items[index] and passing
 * that item to key.
 */
package com.dorvaza.stardust_story

import kotlin.jvm.internal.Lambda

class MadokaItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
