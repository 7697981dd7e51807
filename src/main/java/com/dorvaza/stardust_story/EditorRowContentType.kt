/*
 * Index-based content type for editor lists that applies the per-editor function to items[index],
 * so an index outside items throws.
 */
package com.dorvaza.stardust_story

class EditorRowContentType(
    private val contentType: Function1<BookEditor?, Any?>,
    private val items: List<BookEditor?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType(items[index])
    }
}
