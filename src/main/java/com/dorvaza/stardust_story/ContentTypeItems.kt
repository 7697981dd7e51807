/*
 * Turns a per-item content-type function into a lookup by list index; bad indexes throw.
 */
package com.dorvaza.stardust_story

// 按下标取列表项，再计算其内容类型
internal class ContentTypeItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
