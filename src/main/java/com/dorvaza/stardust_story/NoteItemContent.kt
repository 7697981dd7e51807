/*
 * Renders one note of a lazy list as a card with open and delete handlers. The handlers get the
 * shared scope, the context, and the detail state or note-list state.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class NoteItemContent(
    private val items: List<SnNote>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val detailNote: MutableState<SnNote?>,
    private val notes: MutableState<List<SnNote>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val note = items[index]
    // The remember keys are note, scope and ctx only, so swapping in a different detailNote or
    // notes holder keeps the old handler.
    val onOpen = remember(note, scope, ctx) { NoteDetailClick(note, scope, ctx, detailNote) }
    val onDelete = remember(note, scope, ctx) { NoteDeleteClick(note, scope, ctx, notes) }
        SnNoteCard(note, onOpen, onDelete)
    }
}
