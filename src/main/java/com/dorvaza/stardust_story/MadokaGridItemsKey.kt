/*
 * Adapts a per-item key function into an index-based one by looking up items[index] first.
 */
package com.dorvaza.stardust_story

class MadokaGridItemsKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
