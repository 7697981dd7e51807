/*
 * Returns null for every argument, serving as a default contentType.
 */
package com.dorvaza.stardust_story

/**
 * 始终返回 null 的默认 contentType。
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
