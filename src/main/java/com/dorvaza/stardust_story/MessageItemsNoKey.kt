/*
 * A function object that ignores its ChatSession argument and always returns null.
 */
package com.dorvaza.stardust_story

private object MessageItemsNoKey : (ChatSession) -> Nothing? {
    override fun invoke(item: ChatSession): Nothing? = null
}
