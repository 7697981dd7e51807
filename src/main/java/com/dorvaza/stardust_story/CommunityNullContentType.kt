/*
 * Because every call returns null, all items share one reuse pool.
 */
package com.dorvaza.stardust_story

// Content type used when none is given: every item maps to null.
object CommunityNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
