/*
 * Gives lazy lists an index-based content type by applying a per-banner function to items[index];
 * the banner row passes BannerRowDefaultContentType.
 */
package com.dorvaza.stardust_story

class BannerRowContentType(
    private val contentType: Function1<BookBanner?, Any?>,
    private val items: List<BookBanner?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType(items[index])
    }
}
