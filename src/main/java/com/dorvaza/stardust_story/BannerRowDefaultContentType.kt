/*
 * Returns null for any banner, so the banner row gives all its items one content type.
 */
package com.dorvaza.stardust_story

object BannerRowDefaultContentType : Function1<BookBanner?, Nothing?> {
    override fun invoke(
        it: BookBanner?
    ): Nothing? {
        return null
    }
}
