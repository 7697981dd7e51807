/*
 * A key function that returns null for every item, whatever it is.
 */
package com.dorvaza.stardust_story

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
