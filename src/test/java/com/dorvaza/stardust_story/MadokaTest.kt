/*
 * 魔法少女小圆 (Madoka) community home through MainActivity against the stand-in (jobs I1-I5, J1-J4,
 * K1-K4): the all-posts overlay, the arena board, the characters and their pages, the CP star map,
 * and the mystic portal that lets only the community's own users into the game.
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.MadokaStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * These tests open the community home through MainActivity and compare what the screens show with
 * the community and module data held by StandInServer.app.
 */
@RunWith(AndroidJUnit4::class)
class MadokaTest {
    @get:Rule
    val compose = appRule()

    private val app = StandInServer.app
    private val madoka = app.madoka
    private val me = newUser("madoka", "小圆")
    /**
     * A second user writes the posts, messages and CPs, so this user's likes and favourites can be
     * told apart from the author's.
     */
    private val friend = newUser("homura", "焰酱")

    // 登录后从社区入口打开小圆主页
    private fun openHome() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("魔法少女小圆")
        compose.onAllNodesWithText("魔法少女小圆").onLast().performClick()
        compose.awaitText("✦ 神秘传送门")
    }

    /**
     * This returns the top edge, in root coordinates, of the last node carrying the text. The
     * tests use it both to compare the order of items and to measure movement.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).onLast().fetchSemanticsNode().boundsInRoot.top

    // 帖子卡片上的某个节点：叠在最上层、位于该帖标题下方的那个
    private fun inCard(title: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val titleTop = top(title)
        // The filter keeps only nodes whose top lies from the title's top down to 150 px below it,
        // and then takes the last of those. So a button is picked from one card, not from a
        // neighbouring post.
        return compose.onAllNodes(matcher).filter(SemanticsMatcher("在《$title》卡片内") { it.boundsInRoot.top in titleTop..titleTop + 150f }).onLast()
    }

    /**
     * This finds the last node that scrolls vertically, which is the innermost or newest list on
     * screen.
     */
    private fun lastList() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()

    @Test
    fun allPostsPageLikeFavouriteShareAndOpen() {
        (1..12).forEach { app.community.addPost(friend, "见泷原第${it}帖", "内容$it") }
        // The post added last is the 12th one, and the comment gives its detail page something to
        // show.
        val post = app.community.posts.last()
        app.community.addComment(friend, post.id, "一起去上学")
        openHome()
        compose.onNodeWithText("全部帖子").performClick()
        compose.awaitText("见泷原第12帖")
        inCard("见泷原第12帖", hasContentDescription("点赞")).performClick()
        // Likes and favourites are sets of user ids on the server post, so the check is for
        // exactly this user.
        compose.await { post.likes == setOf(me.id) }
        inCard("见泷原第12帖", hasText("☆ 收藏")).performClick()
        compose.await { post.favorites == setOf(me.id) }
        inCard("见泷原第12帖", hasText("分享")).performClick()
        // Sharing starts a chooser, and the wrapped intent's text carries the post title in
        // book-title marks.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("《见泷原第12帖》"))

        // This keeps retrying until the end-of-list footer can be scrolled to, which means every
        // page of the 12 posts has loaded.
        compose.await { runCatching { lastList().performScrollToNode(hasText("没有更多帖子了")) }.isSuccess }
        lastList().performScrollToNode(hasText("见泷原第1帖"))
        lastList().performScrollToNode(hasText("见泷原第12帖"))
        // onLast taps the card in the overlay on top, which opens the post and shows its comment.
        compose.onAllNodesWithText("见泷原第12帖").onLast().performClick()
        compose.awaitText("一起去上学")
    }

    @Test
    fun portalLogsAMadokaUserIntoTheGame() {
        openHome()
        compose.onNodeWithText("✦ 神秘传送门").performClick()
        val prefs = compose.activity.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE)
        // A successful portal login saves the user id in the madoka_web_session preferences.
        compose.await { prefs.getInt("userId", 0) == me.id }
    }

    @Test
    fun portalRefusesAUserOfAnotherCommunity() {
        // Changing the user's community before login makes the portal refuse them, and nothing is
        // saved.
        me.community = "clannad"
        openHome()
        compose.onNodeWithText("✦ 神秘传送门").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "星尘契约✨：只有身处见泷原的魔法少女才能踏入这片战线。" }
        assertEquals(0, compose.activity.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE).getInt("userId", 0))
    }

    // 在图库里选一张图（GetMultipleContents 的结果）
    private fun pickImage() {
        // A 2048-byte file is written and exposed under a content URI through the shadow content
        // resolver, so the app can open the picked image.
        val file = File(compose.activity.cacheDir, "pick.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val uri = Uri.parse("content://test.images" + file.absolutePath)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        compose.onNodeWithContentDescription("添加").performClick()
        val activity = shadowOf(compose.activity)
        // The picker's pending request is answered with RESULT_OK and the URI as the data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun openModule(name: String, loaded: String) {
        openHome()
        compose.onNodeWithText(name).performClick()
        compose.awaitText(loaded)
    }

    @Test
    fun arenaBoardFiltersByCategoryAndSortsWithItsStats() {
        val liked = madoka.addBattlePost(newUser("kyoko"), "晒卡", "晒卡一号", "限定卡").apply { likes += friend.id }
        madoka.addBattlePost(friend, "晒卡", "晒卡二号", "新卡")
        madoka.addBattlePost(friend, "攻略", "通关心得", "内容")
        openModule("攻略擂台", "通关心得")
        // With these three posts, this gives total 3, one post in the other category, and 2
        // distinct authors. Each number must appear on the board.
        val stats = listOf(madoka.battlePosts.size, madoka.battlePosts.count { it.category == "攻略" }, madoka.battlePosts.map { it.author }.distinct().size)
        stats.forEach { compose.awaitText("$it") }
        compose.onNodeWithText("晒卡").performClick()
        compose.await { compose.onAllNodesWithText("通关心得").fetchSemanticsNodes().isEmpty() }
        // The default order puts the later post above the earlier one.
        compose.await { top("晒卡二号") < top("晒卡一号") }
        compose.onNodeWithText("最热").performClick()
        // Sorting by popularity lifts the post with a like above the newer one.
        compose.await { top(liked.title) < top("晒卡二号") }
    }

    @Test
    fun likeAnArenaEntry() {
        val entry = madoka.addBattlePost(friend, "擂台", "单挑魔女", "来战")
        openModule("攻略擂台", "单挑魔女")
        inCard("单挑魔女", hasContentDescription("点赞")).performClick()
        compose.await { entry.likes == setOf(me.id) }
        // The leading space matches how the like count is rendered next to the heart.
        compose.onNodeWithText(" 1").assertExists()
    }

    @Test
    fun postAnArenaEntryWithAnImage() {
        openModule("攻略擂台", "＋ 发帖")
        compose.onNodeWithText("＋ 发帖").performClick()
        compose.awaitText("发布到擂台")
        compose.fill("魔女图鉴", "记录每位魔女的弱点")
        pickImage()
        compose.onNodeWithText("发布").performClick()
        compose.await { madoka.battlePosts.any { it.author == me } }
        val entry = madoka.battlePosts.single { it.author == me }
        // A new entry lands in the default category with one attached image.
        assertEquals(listOf("攻略", "魔女图鉴", 1), listOf(entry.category, entry.title, entry.images.size))
        compose.awaitText("魔女图鉴")
    }

    @Test
    fun charactersByCategoryWithCounts() {
        openModule("角色图鉴", "鹿目圆")
        compose.onNodeWithText("魔女").performClick()
        // The category filter hides the non-matching characters.
        compose.await { compose.onAllNodesWithText("鹿目圆").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("夏洛特").assertExists()
        // The counts on the category tabs stay in view after filtering.
        compose.onNodeWithText("7").assertExists() // 全部
    }

    @Test
    fun characterPageShowsStatsAndPagesTheBoardAndPosts() {
        (1..12).forEach { madoka.charMessages += MadokaStandIn.CharMessage(1, friend, "留言$it", "12-17 10:00") }
        // Mapping the post id to 1 attaches the post to the character page that opens next.
        madoka.charPosts[app.community.addPost(friend, "给小圆的信", "谢谢你", "角色专属投稿").id] = 1
        openModule("角色图鉴", "鹿目圆")
        compose.onNodeWithText("鹿目圆").performClick()
        compose.awaitText("留言12")
        listOf("3", "12", "14").forEach { compose.onNodeWithText(it).assertExists() } // 热度、留言、应援
        // The message board pages too; reaching its footer means the oldest message, number 1, has
        // loaded.
        compose.await { runCatching { lastList().performScrollToNode(hasText("没有更多了")) }.isSuccess }
        compose.onNodeWithText("留言1").assertExists()
        lastList().performScrollToNode(hasText("📝 帖子"))
        compose.onNodeWithText("📝 帖子").performClick()
        compose.awaitText("给小圆的信")
    }

    @Test
    fun leaveAMessageWithEmojiForACharacter() {
        openModule("角色图鉴", "晓美焰")
        compose.onNodeWithText("晓美焰").performClick()
        compose.awaitText("还没有内容，来做第一个吧")
        compose.fill("一起加油")
        compose.onNodeWithText("😊").performClick()
        compose.onAllNodesWithText("🌸").onLast().performClick()
        compose.onNodeWithText("发送").performClick()
        compose.awaitText("一起加油🌸")
        // Picking an emoji from the panel appends it to the text already typed.
        assertEquals("一起加油🌸", madoka.charMessages.single { it.author == me }.content)
    }

    @Test
    fun postToACharacterWithAnImage() {
        openModule("角色图鉴", "巴麻美")
        compose.onNodeWithText("巴麻美").performClick()
        compose.onNodeWithText("📝 帖子").performClick()
        compose.onNodeWithText("＋ 发布投稿").performClick()
        compose.awaitText("投稿给巴麻美")
        compose.fill("红茶会", "学姐的蛋糕最好吃")
        pickImage()
        compose.onNodeWithText("发布").performClick()
        compose.awaitText("红茶会")
        val post = app.community.posts.last()
        // The post is tied to the character through charPosts, with one image attached.
        assertEquals(listOf(5, 1), listOf(madoka.charPosts[post.id], post.images.size))
    }

    @Test
    fun starMapPansOpensAPairAndToastsALoneStar() {
        madoka.addCp(friend, "焰圆", "madoka", "homura", "这次一定要保护你")
        openModule("CP星图", "焰圆")
        val before = top("焰圆")
        // The swipe drags the map up by 300 px from a point at 80 % of the width and height. The
        // CP label has to move up by more than 100 px.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.8f, height * 0.8f), Offset(width * 0.8f, height * 0.8f - 300f)) }
        compose.await { top("焰圆") < before - 100 }
        compose.onNodeWithText("🧀").performClick()
        // A star not linked to any CP only shows an information toast.
        compose.await { ShadowToast.getTextOfLatestToast() == "【孤星档案】百江渚\n等待引力捕获..." }
        compose.onNodeWithText("焰圆").performClick()
        compose.awaitText("「这次一定要保护你」")
    }

    @Test
    fun cpDetailLikesAndPagesItsMessages() {
        val cp = madoka.addCp(friend, "杏沙", "kyoko", "sayaka", "一个人太寂寞了")
        (1..12).forEach { madoka.cpMessages += MadokaStandIn.CpMessage(cp.id, friend, "星语$it", "12-17 10:00") }
        openModule("CP星图", "杏沙")
        compose.onNodeWithText("杏沙").performClick()
        compose.awaitText("星语12")
        // The server is taken down before the like, so the request fails. The heart and the count
        // roll back, and start() brings the server back for the retry.
        serverUnreachable()
        compose.onNodeWithText("🤍 0").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "网络异常" }
        compose.onNodeWithText("🤍 0").assertExists() // 没赞上，心和数都退回
        StandInServer.start()
        compose.onNodeWithText("🤍 0").performClick()
        compose.await { cp.likes == setOf(me.id) }
        // After a successful like, the heat shown in the header changes. It is matched as a
        // substring of the header text.
        compose.await { compose.onAllNodesWithText("🔥 热度 34", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.await { runCatching { lastList().performScrollToNode(hasText("没有更多了")) }.isSuccess }
        compose.onNodeWithText("星语1").assertExists()
    }

    @Test
    fun createACp() {
        openModule("CP星图", "＋ 织星")
        compose.onNodeWithText("＋ 织星").performClick()
        compose.awaitText("✦ 织一颗新星")
        compose.fill("麻美与小圆", "一起去喝红茶吧")
        // The character appears in both star pickers, and index 0 is the first one. The second
        // star keeps the choice the form starts with, which the assertion expects to be homura.
        compose.onAllNodesWithText("🫖巴麻美")[0].performClick() // 星1
        compose.onNodeWithText("织入星图").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "✦ 新星已织入星图！" }
        assertEquals(listOf("mami", "homura", "一起去喝红茶吧"), madoka.cps.single { it.owner == me }.let { listOf(it.char1, it.char2, it.quote) })
        compose.awaitText("麻美与小圆")
    }

    @Test
    fun deleteMyCpAfterConfirmation() {
        val mine = madoka.addCp(me, "圆沙", "madoka", "sayaka", "我们是朋友")
        val other = madoka.addCp(friend, "焰圆", "madoka", "homura", "这次一定要保护你")
        openModule("CP星图", "圆沙")
        compose.onNodeWithText("我的CP").performClick()
        compose.awaitText("删除")
        // Only the user's own CP offers delete, so exactly one such button shows before the dialog
        // opens.
        assertEquals(1, compose.onAllNodesWithText("删除").fetchSemanticsNodes().size)
        compose.onNodeWithText("删除").performClick()
        compose.awaitText("确定让「圆沙」从星图中消散吗？")
        // The confirmation dialog adds a second delete label, and onLast taps the dialog's button.
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.await { mine !in madoka.cps }
        // Deleting one CP leaves the other user's CP in place.
        assertTrue(other in madoka.cps)
    }
}
