/*
 * Adapts a per-item key function into an index-based one by looking up items[index] first.
 */
package com.dorvaza.stardust_story

import kotlin.jvm.functions.Function1

class MadokaGridItemsKey(
    private val key: Function1<@ParameterName(name = "item") Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
