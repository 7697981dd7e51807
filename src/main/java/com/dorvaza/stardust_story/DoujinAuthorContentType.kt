/*
 * Turns a per-author content-type function into a lookup by index of the authors row.
 */
package com.dorvaza.stardust_story

internal class DoujinAuthorContentType(
    private val contentType: (DjAuthor) -> Any?,
    private val items: List<DjAuthor>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
