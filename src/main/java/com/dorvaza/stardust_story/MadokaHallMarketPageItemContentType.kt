/*
 * Returns the content type of items[index] by applying contentType to it.
 */
package com.dorvaza.stardust_story

private class MadokaHallMarketPageItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
