/*
 * Key function that maps any item to null, whatever the input.
 */
package com.dorvaza.stardust_story

object GuildSquareItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
