/*
 * Turns a banner tap into a no-argument callback that opens banner.id.
 */
package com.dorvaza.stardust_story

/** 点击轮播海报：打开对应书籍详情 */
class BookBannerClick(private val onBookClick: (Int) -> Unit, private val banner: BookBanner) : Function0<Unit> {
    override fun invoke() { onBookClick(banner.id) }
}
