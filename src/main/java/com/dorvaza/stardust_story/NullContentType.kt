package com.dorvaza.stardust_story

/**
 * Returns null for every item, so all cards share one content type.
 */
internal object NullContentType : (Any) -> Nothing? {
    @Suppress("unused")
    override operator fun invoke(item: Any): Nothing? = null
}
