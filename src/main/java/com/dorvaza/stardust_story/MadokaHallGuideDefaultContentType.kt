/*
 * Supplies a per-item content-type function that ignores its argument.
 */
package com.dorvaza.stardust_story

// Default content type for guide items: always null.
object MadokaHallGuideDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
