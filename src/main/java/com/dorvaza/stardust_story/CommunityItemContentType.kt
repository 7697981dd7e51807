/*
 * Turns a list index into its item's content type via contentType.
 */
package com.dorvaza.stardust_story

class CommunityItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
