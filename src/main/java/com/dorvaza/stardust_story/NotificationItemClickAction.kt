/*
 * Handles a tap on a notification by routing its postId to the matching opener callback. It picks
 * the opener from sourceType, and falls back to type when sourceType is not recognised. A blocked
 * sender or a non-positive postId ends the tap with a toast instead. Stage and memory openers are
 * followed by onDismiss, and clannad_char_msg is handed to a coroutine.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击通知条目处理逻辑。
 */
internal class NotificationItemClickAction(
    private val item: NotificationItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onOpenMemory: (Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val onOpenStage: (Int) -> Unit,
    private val onOpenPost: (FeedPost, String) -> Unit,
    private val blockedIds: MutableState<Set<Int>>,
    private val onOpenNest: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (item.postId > 0) {
            // The FeedPost carries only postId, with all other fields empty or zero, so each
            // opener gets just the id and a source key.
            val dummyPost = FeedPost(item.postId, "", "", 0, 0, "", "")
            // 发送者已被拉黑时不允许查看
            if (item.senderId > 0 && item.senderId in blockedIds.value) {
                Toast.makeText(context, "\ud83d\udeab 你已经拉黑了这个用户，无法查看其内容", Toast.LENGTH_SHORT).show()
                return
            }
            // A null sourceType becomes an empty string and falls to the else branch. Several
            // aliases share one key, for example madoka_battle_posts opens as battle.
            when (item.sourceType ?: "") {
                "posts" -> onOpenPost(dummyPost, "posts")
                "character", "madoka_character_posts" -> onOpenPost(dummyPost, "character")
                "battle", "madoka_battle_posts" -> onOpenPost(dummyPost, "battle")
                "dango", "dango_post", "clannad_dango_posts" -> onOpenPost(dummyPost, "dango")
                "madoka_doujin" -> onOpenPost(dummyPost, "madoka_doujin")
                "stage_notes" -> {
                    // Stage and memory open by id through their own callbacks and then call
                    // onDismiss; the post openers here are not followed by onDismiss.
                    onOpenStage(item.postId)
                    onDismiss()
                }
                "graduation" -> onOpenPost(dummyPost, "graduation")
                "clannad_memory" -> {
                    onOpenMemory(item.postId)
                    onDismiss()
                }
                "guild_share" -> onOpenPost(dummyPost, "guild_share")
                "clannad_char_msg" -> {
                    // 角色消息通知交给协程处理
                    scope.launch { OpenNestAction(context, item, onOpenNest, onDismiss)() }
                }
                else -> {
                    // Here the reply type decides: work_reply opens as a doujin work, and any
                    // unlisted type defaults to posts.
                    when {
                        item.type == "madoka_reply" -> onOpenPost(dummyPost, "character")
                        item.type == "work_reply" -> onOpenPost(dummyPost, "madoka_doujin")
                        item.type == "battle_reply" -> onOpenPost(dummyPost, "battle")
                        else -> onOpenPost(dummyPost, "posts")
                    }
                }
            }
        } else {
            Toast.makeText(context, "该通知没有关联帖子ID", Toast.LENGTH_SHORT).show()
        }
    }
}
