/*
 * Turns an index into a content type by applying the function to the item at that index.
 */
package com.dorvaza.stardust_story

internal class ThemeItemsContentType(
  @JvmField internal val `$contentType`: (Any?) -> Any?,
  @JvmField internal val `$items`: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = `$contentType`(`$items`[p1])
}
