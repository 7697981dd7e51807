/*
 * 魔法少女小圆 (Madoka) community home through MainActivity against the stand-in (jobs I1-I5, J1-J4,
 * K1-K4): the all-posts overlay, the arena board, the characters and their pages, the CP star map,
 * and the mystic portal that lets only the community's own users into the game.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MadokaTest {
    @get:Rule
    val compose = appRule()

    private val app = StandInServer.app
    private val me = newUser("madoka", "小圆")
    private val friend = newUser("homura", "晓美焰")

    // 登录后从社区入口打开小圆主页
    private fun openHome() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("魔法少女小圆")
        compose.onAllNodesWithText("魔法少女小圆").onLast().performClick()
        compose.awaitText("✦ 神秘传送门")
    }

    private fun top(text: String) = compose.onAllNodesWithText(text).onLast().fetchSemanticsNode().boundsInRoot.top

    // 帖子卡片上的某个节点：叠在最上层、位于该帖标题下方的那个
    private fun inCard(title: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val titleTop = top(title)
        return compose.onAllNodes(matcher).filter(SemanticsMatcher("在《$title》卡片内") { it.boundsInRoot.top in titleTop..titleTop + 150f }).onLast()
    }

    private fun lastList() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()

    @Test
    fun allPostsPageLikeFavouriteShareAndOpen() {
        (1..12).forEach { app.community.addPost(friend, "见泷原第${it}帖", "内容$it") }
        val post = app.community.posts.last()
        app.community.addComment(friend, post.id, "一起去上学")
        openHome()
        compose.onNodeWithText("全部帖子").performClick()
        compose.awaitText("见泷原第12帖")
        inCard("见泷原第12帖", hasContentDescription("点赞")).performClick()
        compose.await { post.likes == setOf(me.id) }
        inCard("见泷原第12帖", hasText("☆ 收藏")).performClick()
        compose.await { post.favorites == setOf(me.id) }
        inCard("见泷原第12帖", hasText("分享")).performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("《见泷原第12帖》"))

        compose.await { runCatching { lastList().performScrollToNode(hasText("没有更多帖子了")) }.isSuccess }
        lastList().performScrollToNode(hasText("见泷原第1帖"))
        lastList().performScrollToNode(hasText("见泷原第12帖"))
        compose.onAllNodesWithText("见泷原第12帖").onLast().performClick()
        compose.awaitText("一起去上学")
    }

    @Test
    fun portalLogsAMadokaUserIntoTheGame() {
        openHome()
        compose.onNodeWithText("✦ 神秘传送门").performClick()
        val prefs = compose.activity.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE)
        compose.await { prefs.getInt("userId", 0) == me.id }
    }

    @Test
    fun portalRefusesAUserOfAnotherCommunity() {
        me.community = "clannad"
        openHome()
        compose.onNodeWithText("✦ 神秘传送门").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "星尘契约✨：只有身处见泷原的魔法少女才能踏入这片战线。" }
        assertEquals(0, compose.activity.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE).getInt("userId", 0))
    }
}
