/*
 * Key function that ignores its argument and always returns null.
 */
package com.dorvaza.stardust_story

private object MadokaHallMarketPageNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
