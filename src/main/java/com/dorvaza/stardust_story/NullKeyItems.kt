/*
 * One shared instance that fits wherever an (Any?) -> Any? is expected.
 */
package com.dorvaza.stardust_story

// 默认的内容类型函数：始终返回 null
internal object NullKeyItems : (Any?) -> Nothing? {
    override fun invoke(p: Any?): Nothing? = null
}
