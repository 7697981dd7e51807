/*
 * Per-editor function that maps every editor, null included, to a null result.
 */
package com.dorvaza.stardust_story

object EditorRowDefaultKey : Function1<BookEditor?, Nothing?> {
    override fun invoke(
        it: BookEditor?
    ): Nothing? {
        return null
    }
}
