/*
 * Maps a list index to the content type, possibly null, of the session there.
 */
package com.dorvaza.stardust_story

private class MessageItemsContentType(
    private val contentType: (it: ChatSession) -> Any?,
    private val items: List<ChatSession>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
