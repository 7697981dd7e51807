/*
 * Resolves a grid index to its item's key; the index must be within items.
 */
package com.dorvaza.stardust_story

// 适配器：索引 -> 外部 key 函数映射
class LazyGridItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
