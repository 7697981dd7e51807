/*
 * Adapts a per-banner key function to index form by applying it to items[index]; an index outside
 * items throws.
 */
package com.dorvaza.stardust_story

class BannerRowItemKey(
    private val key: Function1<BookBanner?, Any?>,
    private val items: List<BookBanner?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? {
        return key(items[index])
    }
}
