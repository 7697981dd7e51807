/*
 * Supplies a per-item content-type function that ignores its argument.
 */
package com.dorvaza.stardust_story

// Default content type for guide items: always null.
object MadokaHallGuideDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
