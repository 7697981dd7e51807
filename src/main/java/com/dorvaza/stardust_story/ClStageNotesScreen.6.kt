/*
 * Fetches a note's comments page by page from ApiClient and merges them into Compose state, and
 * also handles like toggling, sending a comment and loading the next page. Each root comment and
 * its nested replies go into one flat list: a root carries 0 as its third SnMsg argument and a
 * reply carries its root's id. A separate map holds each root's sub_count. The loading and hasMore
 * flags stop overlapping or exhausted loads, and page records the last page that loaded, which
 * load-more turns into page + 1.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors, the comment loader and click handlers of the note detail page.
// The matching setters (setInt119, setList122, setMap125, setInt128, setInt137,
// setString140, setMsg145, setString148) are declared with the rest of the page.

private fun getBool115(state: MutableState<Boolean>): Boolean = state.value

private fun setBool116(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getInt118(state: MutableIntState): Int = state.intValue

private fun getList121(state: MutableState<List<SnMsg>>): List<SnMsg> = state.value

private fun getMap124(state: MutableState<Map<Int, Int>>): Map<Int, Int> = state.value

internal fun getInt127(state: MutableIntState): Int = state.intValue

internal fun getBool130(state: MutableState<Boolean>): Boolean = state.value

internal fun setBool131(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getBool133(state: MutableState<Boolean>): Boolean = state.value

private fun setBool134(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getInt136(state: MutableIntState): Int = state.intValue

private fun getString139(state: MutableState<String>): String = state.value

// 加载评论：reset 为 true 时替换列表，否则追加到已有列表
internal suspend fun snDetailLoadComments(
    context: Context,
    note: SnNote,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    total: MutableIntState,
    page: MutableIntState,
    pageNum: Int,
    reset: Boolean
) {
    // 正在加载或没有更多时跳过，除非是重新加载
    if (!reset && (getBool133(loading) || !getBool130(hasMore))) return
    // Setting loading before the request makes any non-reset call that arrives during it return
    // early until finally clears the flag; a reset call skips that guard, so it can run at the
    // same time.
    setBool134(loading, true)
    try {
        val response = ApiClient.post(
            context,
            mapOf(
                "action" to "cl_stage_comments",
                "post_id" to note.id.toString(),
                "page" to pageNum.toString()
            )
        )
        val obj = JSONObject(response)
        // When success is false, or when parsing throws and the empty catch swallows it, every
        // state except loading keeps its old value.
        if (obj.optBoolean("success")) {
            val data = obj.getJSONObject("data")
            val arr = data.optJSONArray("comments")
            val list = ArrayList<SnMsg>()
            val counts = LinkedHashMap<Int, Int>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val rootId = item.optInt("id")
                    list.add(
                        SnMsg(
                            rootId,
                            item.optInt("user_id"),
                            0,
                            item.optString("nickname", "旅人"),
                            item.optString("avatar", ""),
                            item.optString("content"),
                            item.optString("time")
                        )
                    )
                    // 楼中楼：记录每个主回复的子回复数量
                    counts[rootId] = item.optInt("sub_count", 0)
                    // Replies are added right after their root, so the flat list runs root, its
                    // replies, the next root, and so on; a reply with no reply_to field gets an
                    // empty string.
                    val subs = item.optJSONArray("subs")
                    if (subs != null) {
                        for (j in 0 until subs.length()) {
                            val sub = subs.getJSONObject(j)
                            list.add(
                                SnMsg(
                                    sub.optInt("id"),
                                    sub.optInt("user_id"),
                                    rootId,
                                    sub.optString("nickname", "旅人"),
                                    sub.optString("avatar", ""),
                                    sub.optString("content"),
                                    sub.optString("time"),
                                    sub.optString("reply_to", "")
                                )
                            )
                        }
                    }
                }
            }
            // With reset false, 10 existing items plus a page of 3 roots with 2 replies each gives
            // 19 items; with reset true the list holds only the 9 new ones.
            setList122(comments, if (!reset) getList121(comments) + list else list)
            // The counts map is always merged into the existing one, even on reset, and a root id
            // that appears again overwrites its earlier count.
            setMap125(subCounts, getMap124(subCounts) + counts)
            setBool131(hasMore, data.optBoolean("has_more", false))
            // If the response has no total, the current total is kept.
            setInt137(total, data.optInt("total", getInt136(total)))
            // Page changes only after a successful response, so a load-more that failed asks for
            // the same next page again.
            setInt128(page, pageNum)
        }
    } catch (_: Exception) {
    } finally {
        // Running in finally clears loading on every exit path, so a failure cannot leave later
        // loads blocked.
        setBool134(loading, false)
    }
}

private fun getMsg144(state: MutableState<SnMsg?>): SnMsg? = state.value

private fun getString147(state: MutableState<String>): String = state.value

private fun getTriple150(state: MutableState<Triple<Int, String, String>>): Triple<Int, String, String> = state.value

private fun getMsg153(state: MutableState<SnMsg?>): SnMsg? = state.value

private fun getInt157(state: MutableIntState): Int = state.intValue

private fun snDetailOnStringPicked(s: String, state: MutableState<String>) {
    setString148(state, s)
}

// 点赞切换：先更新本地状态，再把结果回调出去
private fun snDetailToggleLike(
    onToggleLike: (Int, Boolean, Int) -> Unit,
    note: SnNote,
    isLiked: MutableState<Boolean>,
    likeCount: MutableIntState
) {
    // Optimistic toggle: unliked with count 5 becomes liked with 6, liked with 6 becomes unliked
    // with 5, and the callback receives the note id with these new values. There is no rollback
    // here.
    val liked = getBool115(isLiked)
    setBool116(isLiked, !liked)
    setInt119(likeCount, getInt118(likeCount) + if (!liked) 1 else -1)
    onToggleLike(note.id, getBool115(isLiked), getInt118(likeCount))
}

private fun snDetailOnSendClick(
    scope: CoroutineScope,
    commentText: MutableState<String>,
    replyTarget: MutableState<SnMsg?>,
    context: Context,
    note: SnNote,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    total: MutableIntState,
    page: MutableIntState
) {
    // Blank text returns before anything is cleared; otherwise the trimmed text and the reply
    // target are captured first, so the inputs can be reset at once while the coroutine keeps the
    // captured values.
    if (getString139(commentText).isBlank()) return
    val text = getString139(commentText).trim()
    val target = getMsg144(replyTarget)
    setString140(commentText, "")
    setMsg145(replyTarget, null)
    scope.launch {
        snDetailPostComment(context, note, text, target, loading, hasMore, comments, subCounts, total, page)
    }
}

// 加载下一页评论
private fun snDetailLoadMore(
    scope: CoroutineScope,
    context: Context,
    note: SnNote,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    total: MutableIntState,
    page: MutableIntState
) {
    // When page holds 1, this requests page 2 with reset false, so the usual loading and hasMore
    // guard in snDetailLoadComments still applies.
    scope.launch {
        snDetailLoadComments(
            context,
            note,
            loading,
            hasMore,
            comments,
            subCounts,
            total,
            page,
            getInt127(page) + 1,
            false
        )
    }
}
