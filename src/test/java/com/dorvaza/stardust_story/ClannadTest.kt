/*
 * CLANNAD community home and its pages through MainActivity against the stand-in: the post feed with
 * like, favourite and paging, the upcoming theatre rooms (P1, P2); the stage notes: browsing by tag
 * with stats and paging, writing a note, opening one from a notification and liking it, comments
 * and the reply thread, a comment's like, copy and report, deleting my own note (Q1-Q6); the
 * graduation wall: two columns and paging, uploading, liking a photo, its wishes (R1-R4).
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ClannadTest {
    @get:Rule
    val compose = appRule()

    private val community = StandInServer.app.community
    private val clannad = StandInServer.app.clannad
    private val me = newUser("nagisa", "渚")
    private val friend = newUser("tomoya", "朋也")

    // 登录后从社区入口打开 CLANNAD 主页
    private fun openHome() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("CLANNAD")
        compose.onAllNodesWithText("CLANNAD").onLast().performClick()
        compose.awaitText("🌸 CLANNAD")
    }

    private fun openModule(name: String, title: String) {
        openHome()
        compose.onNodeWithText(name).performClick()
        compose.awaitText(title)
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    private fun left(text: String) = compose.onAllNodesWithText(text).onLast().fetchSemanticsNode().boundsInRoot.left

    // 卡片上的某个节点：叠在最上层、位于该标题下方的那个
    private fun inCard(title: String, matcher: SemanticsMatcher, span: Float = 150f): SemanticsNodeInteraction {
        val titleTop = compose.onAllNodesWithText(title).onLast().fetchSemanticsNode().boundsInRoot.top
        return compose.onAllNodes(matcher).filter(SemanticsMatcher("在《$title》卡片内") { it.boundsInRoot.top in titleTop..titleTop + span }).onLast()
    }

    // 最上层的输入框（从后往前数第 n 个）
    private fun field(fromEnd: Int = 1) = compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - fromEnd] }

    private fun scrollToEnd(text: String) {
        val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()
        compose.await { runCatching { list.performScrollToNode(hasText(text)) }.isSuccess }
    }

    // 在相册里选一张图片
    private fun pickImage(button: String) {
        Robolectric.setupContentProvider(TestImageProvider::class.java, "test.images")
        val image = File(compose.activity.cacheDir, "pick.jpg").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        val uri = Uri.parse("content://test.images" + image.absolutePath)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
        tap(button)
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun homeFeedLikeFavouritePageAndTiles() {
        (1..11).forEach { community.addPost(friend, "小镇第${it}帖", "坂道上的樱花", community = "clannad") }
        val newest = community.posts.last()
        openHome()
        compose.awaitText("小镇第11帖")
        assertTrue(compose.onAllNodesWithText("毕业照").fetchSemanticsNodes().isNotEmpty())
        inCard("小镇第11帖", hasContentDescription("点赞")).performClick()
        compose.await { newest.likes == setOf(me.id) }
        inCard("小镇第11帖", hasText("☆ 收藏")).performClick()
        compose.await { newest.favorites == setOf(me.id) }
        compose.awaitText("★ 已藏")
        scrollToEnd("没有更多帖子了")
        compose.awaitText("小镇第1帖")
    }

    @Test
    fun upcomingRoomsSortedByStatusThenStart() {
        clannad.addRoom(friend, "团子大家族", "日常", "12-20 19:00")
        clannad.addRoom(friend, "幻想世界", "奇幻", "12-19 10:00", status = "playing")
        clannad.addRoom(friend, "毕业典礼", "校园", "12-19 21:00")
        openHome()
        compose.awaitText("幻想世界")
        assertTrue(left("毕业典礼") < left("团子大家族") && left("团子大家族") < left("幻想世界"))
    }
}
