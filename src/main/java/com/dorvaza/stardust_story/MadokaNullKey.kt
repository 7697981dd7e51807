/*
 * A stateless singleton function that ignores its argument and returns null, usable as a shared
 * default.
 */
package com.dorvaza.stardust_story

// Default content type for lazy list items: always null.
object MadokaNullKey : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
