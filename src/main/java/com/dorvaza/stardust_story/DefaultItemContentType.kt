/*
 * A content-type function that returns null for every item.
 */
package com.dorvaza.stardust_story

object DefaultItemContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null
}
