/*
 * A shared key function that maps every item to null, reused through INSTANCE.
 */
package com.dorvaza.stardust_story

class ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = ItemsDefaultKey()
    }
}
