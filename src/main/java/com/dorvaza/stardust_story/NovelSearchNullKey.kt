/*
 * Being an object, one instance is shared everywhere, and its argument is ignored.
 */
package com.dorvaza.stardust_story

// Default per-item lambda for the search result list: always yields null.
object NovelSearchNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
