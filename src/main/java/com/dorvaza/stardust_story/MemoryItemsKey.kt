/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.dorvaza.stardust_story

internal class MemoryItemsKey(
  @JvmField internal val `$key`: (Any?) -> Any?,
  @JvmField internal val `$items`: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = `$key`(`$items`[p1])
}
