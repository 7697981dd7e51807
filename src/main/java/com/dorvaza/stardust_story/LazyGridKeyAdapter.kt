/*
 * Turns a grid index into a key by passing items[index] to key.
 */
package com.dorvaza.stardust_story

// 适配器：索引 -> 外部 key 函数映射
class LazyGridKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
