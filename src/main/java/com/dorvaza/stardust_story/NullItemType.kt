/*
 * Gives every item the same null content type, whatever the item is.
 */
package com.dorvaza.stardust_story

object NullItemType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?) = null
}
