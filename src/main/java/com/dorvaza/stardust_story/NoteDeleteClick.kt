/*
 * Deletes a stage note on the server (only its author may) and shows the server's message; on
 * success the note leaves the list.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class NoteDeleteClick(
    private val note: SnNote,
    private val scope: CoroutineScope,
    private val context: Context,
    private val notes: MutableState<List<SnNote>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val json = JSONObject(ApiClient.post(context, mapOf("action" to "cl_stage_note_delete", "note_id" to note.id.toString())))
                Toast.makeText(context, json.optString("message", "已删除"), Toast.LENGTH_SHORT).show()
                if (json.optBoolean("success")) notes.value = notes.value.filter { it.id != note.id }
            } catch (e: Exception) {
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
