/*
 * Wraps Compose state holders in plain getter and setter functions and loads one page of replies
 * to a message from the server. `loadReplies` posts the parent id and page number through
 * `ApiClient` and parses the JSON into `SnMsg` rows. It then replaces or extends the reply list
 * and updates the total, more-pages flag and current page in the holders the caller passes in. The
 * shared `loading` flag keeps paging calls from overlapping. Every function reads or writes only
 * the holder it is given, so a getter and its setter must receive the same holder.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// This file holds part of the ClStageNotesScreen top-level functions: accessors and setters for the
// sub-sheet, stage and detail state, and the loader that fetches a page of replies.

private fun subSheetReplies(value: MutableState<List<SnMsg>>): List<SnMsg> {
    // Reading `.value` inside a composable registers the read, so that composable recomposes when
    // the reply list is replaced.
    return value.value
}

private fun subSheetTotal(value: MutableIntState): Int {
    return value.intValue
}

private fun subSheetPage(value: MutableIntState): Int {
    return value.intValue
}

private fun subSheetHasMore(value: MutableState<Boolean>): Boolean {
    return value.value
}

private fun setSubSheetHasMore(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

private fun subSheetLoading(value: MutableState<Boolean>): Boolean {
    return value.value
}

private fun setSubSheetLoading(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

private suspend fun loadReplies(
    context: Context,
    msg: SnMsg,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    replies: MutableState<List<SnMsg>>,
    total: MutableIntState,
    pageState: MutableIntState,
    page: Int,
    reset: Boolean
) {
    // A reset reload always runs; paging on waits for the current load and stops when nothing is left
    if (!reset && (loading.value || !hasMore.value)) return
    // Set before the request so that a second non-reset call returns at the guard while this one
    // is in flight; reset calls skip that check.
    loading.value = true
    try {
        val res = ApiClient.post(
            context,
            mapOf(
                "action" to "cl_stage_replies",
                "parent_id" to msg.id.toString(),
                "page" to page.toString()
            )
        )
        // Non-JSON text throws here; the catch below swallows it and leaves replies, total and
        // page as they were.
        val json = JSONObject(res)
        // When `success` is false or absent, only the loading flag changes, so `pageState` still
        // holds the last good page.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val list = mutableListOf<SnMsg>()
            val arr = data.optJSONArray("replies")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    // Missing fields fall back to defaults: id 0, nickname "旅人", and empty strings
                    // for avatar, content, time and reply_to. The parent is always the sheet's
                    // message id.
                    list.add(SnMsg(m.optInt("id"), m.optInt("user_id"), msg.id, m.optString("nickname", "旅人"), m.optString("avatar", ""), m.optString("content"), m.optString("time"), m.optString("reply_to", "")))
                }
            }
            // With 20 replies shown and page 2 returning 20 more, a non-reset call yields 40; a
            // reset call keeps only the 20 new ones.
            replies.value = if (reset) list else replies.value + list
            // With no `total` in the response, the count falls back to the merged list size, e.g.
            // 40 in the example above.
            total.intValue = data.optInt("total", replies.value.size)
            // A missing `has_more` means false, so later non-reset calls return at the guard.
            hasMore.value = data.optBoolean("has_more", false)
            // Recorded only after a successful parse, so the caller can compute the next page from
            // it.
            pageState.intValue = page
        }
    } catch (e: Exception) {
    } finally {
        // In `finally` so that a failed request still clears the flag; otherwise every later
        // non-reset call would return early.
        loading.value = false
    }
}

private fun subSheetText(value: MutableState<String>): String {
    return value.value
}

private fun subSheetReplyTarget(value: MutableState<Triple<Int, String, String>?>): Triple<Int, String, String>? {
    return value.value
}

private fun subSheetMsg(value: MutableState<SnMsg?>): SnMsg? {
    return value.value
}

/**
 * Each setter assigns a new value to the holder it is given and keeps no state of its own.
 */
private fun setStageNotes(value: MutableState<List<SnNote>>, next: List<SnNote>) {
    value.value = next
}

private fun setStageText(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setSelectedNote(value: MutableState<SnNote?>, next: SnNote?) {
    value.value = next
}

private fun setStageIndex(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setStageCount(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setStagePosition(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setStageFilter(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeText(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeTitle(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeBody(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeImages(value: MutableState<List<Uri>>, next: List<Uri>) {
    value.value = next
}

private fun setDetailIndex(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setDetailComments(value: MutableState<List<SnMsg>>, next: List<SnMsg>) {
    value.value = next
}

/**
 * The default state policy skips notification when the new value equals the old one, so a map
 * changed in place and assigned back will not trigger recomposition.
 */
private fun setDetailCounts(value: MutableState<Map<Int, Int>>, next: Map<Int, Int>) {
    value.value = next
}

private fun setDetailCount(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setDetailPage(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setDetailText(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setDetailMsg(value: MutableState<SnMsg?>, next: SnMsg?) {
    value.value = next
}

private fun setDetailTitle(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setDetailTarget(value: MutableState<Triple<Int, String, String>?>, next: Triple<Int, String, String>?) {
    value.value = next
}

private fun setDetailReply(value: MutableState<SnMsg?>, next: SnMsg?) {
    value.value = next
}

private fun setDetailSelected(value: MutableIntState, next: Int) {
    value.intValue = next
}

/**
 * Unlike `loadReplies`, this leaves total, page and the more-pages flag untouched.
 */
private fun setSubSheetReplies(value: MutableState<List<SnMsg>>, next: List<SnMsg>) {
    value.value = next
}

private fun setSubSheetTotal(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setSubSheetPage(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setSubSheetText(value: MutableState<String>, next: String) {
    value.value = next
}

/**
 * Passing null clears the sheet's reply target.
 */
private fun setSubSheetTarget(value: MutableState<Triple<Int, String, String>?>, next: Triple<Int, String, String>?) {
    value.value = next
}

private fun setSubSheetMsg(value: MutableState<SnMsg?>, next: SnMsg?) {
    value.value = next
}
