/*
 * A function object that ignores its argument and always returns null.
 */
package com.dorvaza.stardust_story

internal object SeasonItemsNullDefault : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
