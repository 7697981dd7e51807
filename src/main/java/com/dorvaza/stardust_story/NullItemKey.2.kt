/*
 * Ignores its argument and always returns null, for any item.
 */
package com.dorvaza.stardust_story

import kotlin.jvm.functions.Function1

private object NullItemKey : Function1<Any, Nothing?> {
    override operator fun invoke(it: Any) = null
}
