/*
 * Click callback that forwards the captured editor's id to onBookClick each time it runs.
 */
package com.dorvaza.stardust_story

internal class EditorClickAction(
    private val onBookClick: (Int) -> Unit,
    private val ed: BookEditor,
) : Function0<Unit> {
    override fun invoke(
    ) {
        onBookClick(ed.id)
    }
}
