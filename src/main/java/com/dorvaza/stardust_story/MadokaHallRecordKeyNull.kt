/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.dorvaza.stardust_story

object MadokaHallRecordKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
