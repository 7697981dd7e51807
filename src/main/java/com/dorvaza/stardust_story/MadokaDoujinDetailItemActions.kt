/*
 * Renders the interaction bar on the doujin detail page: like, favorite, donate and share actions
 * laid out in one row. The class owns no state. Like and favorite counts and flags arrive as
 * MutableState holders from the caller. Clicks on those two buttons launch toggleLike or
 * toggleFavorite in the caller's coroutine scope, which receive the holders themselves. Share builds
 * a plain-text message and opens the system chooser, and donate only shows a toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material.icons.rounded.ThumbUpOffAlt
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 同人详情页的"互动按钮"区：点赞 / 收藏 / 打赏 / 分享 四按钮，放在 LazyItemScope 的 item {} 中。
 *
 * 字段接收的状态都从调用方传下来，这里不持有任何业务状态。
 */
internal class MadokaDoujinDetailItemActions(
    private val scope: CoroutineScope,
    private val context: Context,
    private val workId: String,
    private val title: String,
    private val author: String,
    private val likedState: MutableState<Boolean>,
    private val likesState: MutableState<Int>,
    private val favoritedState: MutableState<Boolean>,
    private val favoriteCountState: MutableState<Int>
) {
    /**
     * Draws a white rounded row whose four buttons each take weight 1f, so they split the width
     * equally. Reading likedState and favoritedState values during composition makes the row
     * recompose whenever the caller or the launched work changes them.
     */
    @Composable
    fun invoke(item: LazyItemScope) {
        // The shadow is applied before the clip so it is drawn outside the rounded shape rather
        // than cut off. Both use the same 18.dp corner radius, so the shadow and the white
        // background line up.
        val actionBar = Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(18.dp), spotColor = purple.copy(alpha = 0.08f))
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(vertical = 12.dp)
        Row(
            modifier = actionBar,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Remembering the lambda keeps the same instance across recompositions until scope,
            // context or workId change. Each click launches a new toggleLike coroutine, so rapid
            // taps can start several calls.
            val onLikeAction: () -> Unit = remember(scope, context, workId) {
                { scope.launch { toggleLike(context, workId, likedState, likesState) } }
            }
            // Icon, label and highlight all follow likedState. For example, true gives the filled
            // ThumbUp icon and "已点赞", and false gives the outline icon and "点赞".
            DjActionItem(
                icon = {
                    Icon(
                        if (likedState.value) Icons.Rounded.ThumbUp else Icons.Rounded.ThumbUpOffAlt,
                        contentDescription = null
                    )
                },
                label = if (likedState.value) "已点赞" else "点赞",
                active = likedState.value,
                modifier = Modifier.weight(1f),
                onClick = onLikeAction
            )
            // Works the same way as the like handler, but passes favoritedState and
            // favoriteCountState to toggleFavorite.
            val onFavoriteAction: () -> Unit = remember(scope, context, workId) {
                { scope.launch { toggleFavorite(context, workId, favoritedState, favoriteCountState) } }
            }
            DjActionItem(
                icon = {
                    Icon(
                        if (favoritedState.value) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = null
                    )
                },
                label = if (favoritedState.value) "已收藏" else "收藏",
                active = favoritedState.value,
                modifier = Modifier.weight(1f),
                onClick = onFavoriteAction
            )
            // Only shows a short toast. The button's active flag is fixed at false, so it never
            // changes appearance.
            val onDonate = remember(context) { { Toast.makeText(context, "打赏下一步接", Toast.LENGTH_SHORT).show() } }
            DjActionItem(
                icon = { Icon(Icons.Rounded.VolunteerActivism, contentDescription = null) },
                label = "打赏",
                active = false,
                modifier = Modifier.weight(1f),
                onClick = onDonate
            )
            // The share lambda is rebuilt only when title, author, workId or context change, so
            // the text always matches the current work.
            val onShare = remember(title, author, workId, context) {
                {
                    // The message is assembled in order: the title in 《》, an author line, an
                    // invitation line, the work link from djWorkLink(workId), then a sign-up
                    // invitation.
                    val shareText = buildString {
                        append("《${title}》\n")
                        append("—— 同人作品 · 作者 ${author}\n\n")
                        append("在星尘物语 · 见泷原町读到的一篇同人，想让你也看看 ✦\n")
                        append(djWorkLink(workId))
                        append("\n\n还没有账号的话，欢迎来星尘物语找我一起看～\n")
                        append("这里注册一下就好：http://www.story-site.example/")
                    }
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, title)
                        putExtra(Intent.EXTRA_TEXT, shareText)
                    }
                    // Wrapping the intent in createChooser makes the system show the target picker
                    // on every share, with "分享给同好" as its heading.
                    context.startActivity(Intent.createChooser(intent, "分享给同好"))
                }
            }
            DjActionItem(
                icon = { Icon(Icons.Rounded.Share, contentDescription = null) },
                label = "分享",
                active = false,
                modifier = Modifier.weight(1f),
                onClick = onShare
            )
        }
    }
}
