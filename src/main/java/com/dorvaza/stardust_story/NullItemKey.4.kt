/*
 * A key function that maps every item to null, ignoring its argument.
 */
package com.dorvaza.stardust_story

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
