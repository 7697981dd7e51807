/*
 * Opens a stage note's detail with the list entry at once, then lays the full note (all its text
 * and images) over it through loadFullNote.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NoteDetailClick(
    private val note: SnNote,
    private val scope: CoroutineScope,
    private val context: Context,
    private val detail: MutableState<SnNote?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = note
        scope.launch { loadFullNote(context, detail, note.id) }
    }
}
