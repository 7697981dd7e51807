/*
 * Drives a paged notes list and a single-note detail view over Compose state holders that the
 * caller passes in. Small getters and setters wrap each MutableState or MutableIntState, so the
 * loaders read and write state in one place. loadNotes posts a page request, maps each JSON note
 * into an SnNote, and either replaces or extends the list. It uses the loading and hasMore flags
 * to skip overlapping or needless requests. loadFullNote refreshes the open note from a detail
 * request, while onBack and onDialogConfirm handle navigation and confirmed actions.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun getNotes(state: MutableState<List<SnNote>>): List<SnNote> = state.value

private fun getFilter(state: MutableState<String>): String = state.value

private fun getNote(state: MutableState<SnNote?>): SnNote? = state.value

private fun getPage(state: MutableIntState): Int = state.intValue

private fun getLoading(state: MutableState<Boolean>): Boolean = state.value

private fun getHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun setHasMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private suspend fun loadNotes(
    context: Context,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    filter: MutableState<String>,
    notes: MutableState<List<SnNote>>,
    page: MutableIntState,
    pageNumber: Int,
    reset: Boolean
) {
    // A reset always goes ahead, even mid-load or after the last page. Otherwise a call made while
    // loading, or after has_more came back false, does nothing: once page 3 returns has_more
    // false, a later non-reset call for page 4 returns at once.
    if (!reset && (getLoading(loading) || !getHasMore(hasMore))) return
    setLoading(loading, true)
    try {
        val result = ApiClient.post(context, mapOf(
            "action" to "cl_stage_notes",
            "page" to pageNumber.toString(),
            "filter" to getFilter(filter)
        ))
        val json = JSONObject(result)
        // When success is false, the list, page and hasMore keep their old values, and only the
        // loading flag changes, in finally.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.optJSONArray("notes")
            val list = mutableListOf<SnNote>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val imgsArr = arr.getJSONObject(i).optJSONArray("images")
                    val imgs = mutableListOf<String>()
                    if (imgsArr != null) {
                        for (j in 0 until imgsArr.length()) {
                            val u = imgsArr.optString(j, "")
                            // Empty or missing entries are dropped, so images holds only non-empty
                            // strings.
                            if (u.isNotEmpty()) imgs.add(u)
                        }
                    }
                    // A note with an empty summary shows its content instead.
                    val summaryText = obj.optString("summary")
                        .ifEmpty { obj.optString("content") }
                    val noteId = obj.optInt("id")
                    val avatar = obj.optString("avatar", "")
                    list.add(SnNote(
                        id = noteId,
                        tag = obj.optString("tag", "inspire"),
                        title = obj.optString("title"),
                        summary = summaryText,
                        author = obj.optString("author", "旅人"),
                        avatar = avatar,
                        likes = obj.optInt("likes"),
                        comments = obj.optInt("comments"),
                        time = obj.optString("time"),
                        isLiked = obj.optBoolean("is_liked"),
                        images = imgs,
                        userId = obj.optInt("user_id"),
                    ))
                }
            }
            // A reset replaces the list; otherwise the new page is appended, so 20 held notes plus
            // 10 fetched gives 30, with no check for repeated ids.
            val merged = if (reset) list else getNotes(notes) + list
            setNotes(notes, merged)
            setHasMore(hasMore, data.optBoolean("has_more", false))
            // page moves forward only after a successful parse, so a failed load leaves it at the
            // last good page.
            setPage(page, pageNumber)
        }
    } catch (_: Exception) {
    } finally {
        // This runs on every path, including network and parse errors swallowed above, so the
        // loading gate in the first check never stays shut.
        setLoading(loading, false)
    }
}

/**
 * Fetches one note's detail and lays it over the note currently held in state; the list entries
 * are not changed, and any failure is silently ignored.
 */
private suspend fun loadFullNote(context: Context, note: MutableState<SnNote?>, noteId: Int) {
    try {
        val result = ApiClient.post(context, mapOf(
            "action" to "cl_stage_note_detail",
            "note_id" to noteId.toString()
        ))
        val json = JSONObject(result)
        if (json.optBoolean("success")) {
            val n = json.getJSONObject("data").getJSONObject("note")
            val imgsArr = n.optJSONArray("images")
            val imgs = mutableListOf<String>()
            if (imgsArr != null) {
                for (j in 0 until imgsArr.length()) {
                    val u = imgsArr.optString(j, "")
                    if (u.isNotEmpty()) imgs.add(u)
                }
            }
            val cached = getNote(note)
            // With no note held, for instance because it was closed before the reply arrived, the
            // result is null and the fetched detail is discarded rather than reopened.
            val fullNote = if (cached != null) {
                cached.copy(
                    title = n.optString("title"),
                    summary = n.optString("content"),
                    likes = n.optInt("likes"),
                    comments = n.optInt("comments"),
                    isLiked = n.optBoolean("is_liked"),
                    avatar = n.optString("avatar"),
                    author = n.optString("author", "旅人"),
                    time = n.optString("time"),
                    images = imgs
                )
            } else null
            setNote(note, fullNote)
        }
    } catch (_: Exception) {
    }
}

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

private fun getImageIndex(state: MutableIntState): Int = state.intValue

private fun getInputText(state: MutableState<String>): String = state.value

private fun getDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Back closes an open note first; only with no note open does it leave the screen.
private fun onBack(onExit: () -> Unit, note: MutableState<SnNote?>) {
    if (getNote(note) != null) {
        setNote(note, null)
    } else {
        onExit()
    }
}

// Hides the dialog, then runs the confirmed action in the given scope.
private fun onDialogConfirm(
    scope: CoroutineScope,
    dialogVisible: MutableState<Boolean>,
    action: suspend CoroutineScope.() -> Unit
) {
    setDialogVisible(dialogVisible, false)
    // The action is launched after the dialog is hidden and is not awaited, so this returns before
    // the action finishes.
    scope.launch(block = action)
}
