/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.dorvaza.stardust_story

internal class MemoryItemsKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
