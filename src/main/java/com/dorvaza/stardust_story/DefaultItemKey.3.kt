/*
 * Item-key function that ignores its argument and always returns null.
 */
package com.dorvaza.stardust_story

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
