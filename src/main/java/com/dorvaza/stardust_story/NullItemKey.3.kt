/*
 * A key function that ignores its argument and always returns null.
 */
package com.dorvaza.stardust_story

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
