/*
 * Turns a tap on a notification into navigation by writing to Compose state holders that the
 * caller owns and watches. Blocked senders are stopped with a toast. Character-message
 * notifications look up a character slug on the server asynchronously. Memory and stage notes set
 * an id directly. Everything else publishes a post id paired with a target tab name. The
 * composable factory wraps one instance and hands back its handleClick as a plain callback.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ================================================================
// 【通知点击统一处理类】
// ================================================================

class NotificationClickAction(
    private val act: NotificationItem,
    private val context: android.content.Context,
    private val scope: CoroutineScope,
    private val blockedIdsState: androidx.compose.runtime.MutableState<Set<Int>>,
    private val jumpCharIdState: androidx.compose.runtime.MutableState<String>,
    private val jumpMemoryIdState: androidx.compose.runtime.MutableIntState,
    private val jumpStageIdState: androidx.compose.runtime.MutableIntState,
    private val jumpPostState: androidx.compose.runtime.MutableState<Pair<FeedPost, String>?>
) {
    fun handleClick() {
        val type = act.type
        var sourceType = act.sourceType ?: ""

        // The block check runs before any other step and applies only when senderId is positive,
        // so a sender id of 0 is never treated as blocked.
        if (act.senderId > 0 && blockedIdsState.value.contains(act.senderId)) {
            android.widget.Toast.makeText(context, "🚫 你已经拉黑了这个用户，无法查看其内容", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // The jump state is written later, from the coroutine, and only if the server returns
        // success and a non-empty slug; handleClick returns at once.
        if (sourceType == "clannad_char_msg" && act.postId > 0) {
            scope.launch {
                try {
                    val res = ApiClient.post(context,
                        mapOf("action" to "cl_char_of_message", "message_id" to act.postId.toString()), false)
                    // Any exception, including malformed JSON, is
                    // swallowed, so a failed lookup leaves every jump state unchanged.
                    val json = org.json.JSONObject(res)
                    if (json.optBoolean("success")) {
                        val slug = json.getJSONObject("data").optString("slug", "")
                        if (slug.isNotEmpty()) jumpCharIdState.value = slug
                    }
                } catch (_: Exception) {}
            }
            return
        }

        if (act.postId > 0) {
            // These two source types write their own id state and skip tab mapping, even though
            // typeMapping also lists them.
            if (sourceType == "clannad_memory") { jumpMemoryIdState.intValue = act.postId; return }
            if (sourceType == "stage_notes") { jumpStageIdState.intValue = act.postId; return }

            val typeMapping = mapOf(
                "posts" to "posts", "character" to "character", "madoka_character_posts" to "character",
                "battle" to "battle", "madoka_battle_posts" to "battle",
                "dango" to "dango", "dango_post" to "dango", "clannad_dango_posts" to "dango",
                "madoka_doujin" to "madoka_doujin",
                "stage_notes" to "stage_notes", "graduation" to "graduation",
                "clannad_memory" to "clannad_memory", "guild_share" to "guild_share"
            )
            // 来源类型无法识别时按通知类型决定目标页
            val fallbackMapping = mapOf(
                "madoka_reply" to "character", "work_reply" to "madoka_doujin", "battle_reply" to "battle"
            )
            // The source type is checked first, then the notification type, then "posts" is used.
            // For example, source "madoka_battle_posts" gives "battle" whatever the type; an empty
            // source with type "work_reply" gives "madoka_doujin"; an unknown source with an
            // unknown type gives "posts".
            val mappedTab = typeMapping[sourceType]
                ?: fallbackMapping[type]
                ?: "posts"

            // Only id carries real data here; the other fields are empty strings or zeros.
            val dummyPost = FeedPost(act.postId, "", "", 0, 0, "", "")
            // The result is set as a single Pair, so an observer reads the post and its tab
            // together.
            jumpPostState.value = Pair(dummyPost, mappedTab)
        } else {
            android.widget.Toast.makeText(context, "该通知没有关联帖子ID", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * The handler is built from the current arguments on each call, and the returned lambda is bound
 * to that instance's handleClick.
 */
@Composable
fun rememberNotificationClickAction(
    act: NotificationItem,
    context: android.content.Context,
    scope: CoroutineScope,
    blockedIdsState: androidx.compose.runtime.MutableState<Set<Int>>,
    jumpCharIdState: androidx.compose.runtime.MutableState<String>,
    jumpMemoryIdState: androidx.compose.runtime.MutableIntState,
    jumpStageIdState: androidx.compose.runtime.MutableIntState,
    jumpPostState: androidx.compose.runtime.MutableState<Pair<FeedPost, String>?>
): () -> Unit {
    return NotificationClickAction(
        act, context, scope, blockedIdsState, jumpCharIdState,
        jumpMemoryIdState, jumpStageIdState, jumpPostState
    ).let { it::handleClick }
}
