/*
 * Maps a list index to the key of the session at that index.
 */
package com.dorvaza.stardust_story

private class MessageItemsKey(
    private val key: (it: ChatSession) -> Any,
    private val items: List<ChatSession>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
