/*
 * Returns null for any banner, so the banner row gives all its items one content type.
 */
package com.dorvaza.stardust_story

import kotlin.jvm.internal.Lambda

object BannerRowDefaultKey : Lambda<Nothing?>(1),
    Function1<BookBanner?, Nothing?> {
    override fun invoke(
        it: BookBanner?
    ): Nothing? {
        return null
    }
}
