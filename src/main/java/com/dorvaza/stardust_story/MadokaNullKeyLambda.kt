/*
 * A stateless singleton function that ignores its argument and returns null, usable as a shared
 * default.
 */
package com.dorvaza.stardust_story

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null.
object MadokaNullKeyLambda : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
