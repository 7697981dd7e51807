/*
 * Key function that returns null for every item, whatever it is.
 */
package com.dorvaza.stardust_story

object MadokaGridItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
