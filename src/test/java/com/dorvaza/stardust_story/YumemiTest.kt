/*
 * 星之梦 (Yumemi) community home through MainActivity against the stand-in (jobs W1-W3): the welcome
 * header, favourite updates and module tiles, the featured posts with like, favourite, share and
 * the post detail, and the all-posts overlay with sort and paging.
 */
package com.dorvaza.stardust_story

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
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

/**
 * Tests drive the community home as me. The second user, friend, authors the posts, so likes and
 * favourites by me can be told apart from those by the author.
 */
@RunWith(AndroidJUnit4::class)
class YumemiTest {
    @get:Rule
    val compose = appRule()

    private val community = StandInServer.app.community
    private val me = newUser("tomoya", "朋也")
    private val friend = newUser("yumemi", "梦美")

    // 登录后从社区入口打开星之梦主页
    private fun openHome() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("星之梦")
        // 星之梦 appears more than once on the community tab. The last node is the one that opens the
        // home.
        compose.onAllNodesWithText("星之梦").onLast().performClick()
        compose.awaitText("欢迎来到星之梦 ⭐")
    }

    // 同名节点取最后一个（叠在最上层的那页）的纵坐标
    private fun top(text: String) = compose.onAllNodesWithText(text).onLast().fetchSemanticsNode().boundsInRoot.top

    // 帖子卡片上的某个节点：同名节点中叠在最上层、位于该帖标题下方的那个
    private fun inCard(title: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The card's area runs from the title's top edge down 150 px. For example, a title at top
        // 400 accepts nodes whose top lies between 400 and 550.
        val titleTop = top(title)
        // The last match is taken because an opened page stacks above the home and its nodes come
        // later.
        return compose.onAllNodes(matcher).filter(SemanticsMatcher("在《$title》卡片内") { it.boundsInRoot.top in titleTop..titleTop + 150f }).onLast()
    }

    @Test
    fun homeShowsWelcomeFavouriteUpdatesAndModules() {
        // Only this post is favourited by me, so only it should appear with the ★ mark among
        // favourite updates.
        community.addPost(friend, "流星雨观测记", "昨晚看到了", community = "planetaria").favorites += me.id
        community.addPost(friend, "投影机修好了", "欢迎再来", community = "planetaria")
        openHome()
        // Waits for exactly one ★ row for the favourited post.
        compose.await { compose.onAllNodesWithText("★ 流星雨观测记", substring = true).fetchSemanticsNodes().size == 1 }
        assertTrue(compose.onAllNodesWithText("★ 投影机修好了", substring = true).fetchSemanticsNodes().isEmpty())
        // The 星象馆 tile only shows a toast.
        compose.onNodeWithText("星象馆").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "星象馆 敬请期待 ✦" }
        compose.onNodeWithText("帖子广场").performClick()
        compose.awaitText("全部帖子")
    }

    @Test
    fun featuredPostLikeFavouriteShareAndOpen() {
        val post = community.addPost(friend, "梦美的星空", "今天的投影很美", community = "planetaria")
        post.likes += friend.id // 最热的帖子才进精选
        // The comment's text becomes the proof that the post detail opened.
        community.addComment(friend, post.id, "想去看")
        openHome()
        compose.awaitText("☆ 收藏")
        inCard("梦美的星空", hasContentDescription("点赞")).performClick()
        // The like is checked on the stored post: both the author's earlier like and mine must be
        // present.
        compose.await { post.likes == setOf(friend.id, me.id) }
        inCard("梦美的星空", hasText("☆ 收藏")).performClick()
        compose.awaitText("★ 已藏")
        compose.await { post.favorites == setOf(me.id) }

        inCard("梦美的星空", hasText("分享")).performClick()
        // Sharing starts a chooser. The intent being shared is wrapped inside it as EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("《梦美的星空》"))

        // The last node with the title is the one the test taps, and this opens the post detail.
        compose.onAllNodesWithText("梦美的星空").onLast().performClick()
        compose.awaitText("想去看")
    }

    @Test
    fun allPostsSortByHotAndPageToTheEnd() {
        (1..12).forEach { community.addPost(friend, "星之梦第${it}帖", "内容$it", community = "planetaria") }
        // Only the first post gets a like, so hot order must move it ahead of newer ones.
        community.posts.first { it.title == "星之梦第1帖" }.likes += friend.id
        openHome()
        compose.onNodeWithText("全部 ›").performClick()
        compose.awaitText("全部帖子")
        // Default order puts the last-added post, 第12帖, above 第1帖.
        compose.await { top("星之梦第12帖") < top("星之梦第1帖") }
        compose.onNodeWithText("最热").performClick()
        compose.await { top("星之梦第1帖") < top("星之梦第12帖") }
        // Several vertical lists exist. The last is the all-posts overlay drawn on top.
        val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()
        // Keeps trying until the end marker exists and can be scrolled to.
        compose.await { runCatching { list.performScrollToNode(hasText("没有更多帖子了")) }.isSuccess }
    }
}
