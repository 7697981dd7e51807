/*
 * Adapts a per-editor key function to index form by looking up items[index] and applying the key
 * to it.
 */
package com.dorvaza.stardust_story

class EditorRowItemKey(
    private val key: Function1<BookEditor?, Any?>,
    private val items: List<BookEditor?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? {
        return key(items[index])
    }
}
