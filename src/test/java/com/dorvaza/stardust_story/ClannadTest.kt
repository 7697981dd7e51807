/*
 * CLANNAD community home and its pages through MainActivity against the stand-in: the post feed with
 * like, favourite and paging, the upcoming theatre rooms (P1, P2); the stage notes: browsing by tag
 * with stats, writing a note, opening one from a notification and liking it, comments
 * and the reply thread, a comment's like, copy and report, deleting my own note (Q1-Q6); the
 * graduation wall: two columns and paging, uploading, liking a photo, reading its wishes (R1-R4); the
 * memories: by season and theme, posting, liking, leaving a message (S1-S4).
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
import androidx.compose.ui.test.onFirst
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

    @Test
    fun notesByTagWithStatsAndPaging() {
        (1..11).forEach { clannad.addNote(friend, "第${it}幕", "台词$it") }
        clannad.addNote(friend, "风子的海星", "送给你", tag = "brain")
        openModule("灵感回廊", "🎭 舞台剧·灵感回廊")
        compose.awaitText("第11幕")
        compose.awaitText("${clannad.notes.size}")
        compose.onNodeWithText("灵感闪现").assertExists()
        compose.onAllNodesWithText("🧠 角色脑洞").onFirst().performClick() // 标签栏在卡片之前
        compose.await { compose.onAllNodesWithText("第11幕").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("风子的海星").assertExists()
        tap("全部")
        compose.awaitText("第11幕")
    }

    @Test
    fun writeNoteWithTitleTagBodyAndImage() {
        openModule("灵感回廊", "🎭 舞台剧·灵感回廊")
        tap("✎  写下你的构思 / 片段")
        compose.awaitText("🪶 留下你的舞台剧印记")
        field(2).performTextInput("春天的坂道")
        field(1).performTextInput("樱花飘落时她回头")
        tap("💡 灵感闪现")
        tap("📝 排练手记")
        pickImage("📷 选择图片")
        tap("✨ 发布")
        compose.await { clannad.notes.any { it.title == "春天的坂道" && it.tag == "rehearsal" && it.images.size == 1 } }
        compose.awaitText("春天的坂道")
    }

    @Test
    fun noteWithBlankTitleIsRefused() {
        openModule("灵感回廊", "🎭 舞台剧·灵感回廊")
        tap("✎  写下你的构思 / 片段")
        compose.awaitText("🪶 留下你的舞台剧印记")
        field(1).performTextInput("只有正文")
        tap("✨ 发布")
        assertEquals("标题和内容都要写哦", ShadowToast.getTextOfLatestToast())
        assertTrue(clannad.notes.none { it.author.id == me.id })
    }

    @Test
    fun noteOpensFromANotificationAndIsLiked() {
        val note = clannad.addNote(me, "我的剧本", "第一幕：坂道")
        StandInServer.app.notifications.notify(me, friend, "reply", "朋也 评论了你的笔记", "", note.id, "stage_notes")
        compose.loginAs(me)
        compose.onNodeWithContentDescription("通知").performClick()
        compose.awaitText("朋也 评论了你的笔记")
        compose.onNodeWithText("朋也 评论了你的笔记").performClick()
        compose.awaitText("灵感详情")
        compose.onAllNodes(hasContentDescription("点赞")).onLast().performClick()
        compose.awaitText("1")
        assertEquals(0, jumpStageId.intValue)
    }

    @Test
    fun commentReplyAndReplyThread() {
        val note = clannad.addNote(friend, "雨中的公园", "等人")
        val root = clannad.addComment(friend, note.id, "好剧本")
        clannad.addComment(friend, note.id, "谢谢捧场", root.id)
        openModule("灵感回廊", "🎭 舞台剧·灵感回廊")
        tap("雨中的公园")
        compose.awaitText("好剧本")
        field().performTextInput("我也想演")
        tap("发送")
        compose.await { clannad.comments.any { it.content == "我也想演" && it.author.id == me.id && it.rootId == 0 } }
        compose.awaitText("我也想演")
        inCard("好剧本", hasContentDescription("评论"), 40f).performClick()
        compose.awaitText("全部回复")
        compose.awaitText("谢谢捧场")
        field().performTextInput("一起排练吧")
        tap("➤")
        compose.await { clannad.comments.any { it.content == "一起排练吧" && it.rootId == root.id } }
    }

    @Test
    fun commentLikeCopyAndReport() {
        val note = clannad.addNote(friend, "放学后的教室", "等人")
        val c = clannad.addComment(friend, note.id, "好台词")
        openModule("灵感回廊", "🎭 舞台剧·灵感回廊")
        tap("放学后的教室")
        compose.awaitText("好台词")
        compose.onAllNodes(hasContentDescription("赞")).onLast().performClick()
        compose.await { c.likes == setOf(me.id) }
        compose.onAllNodes(hasContentDescription("操作")).onLast().performClick()
        tap("复制")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("好台词", clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onAllNodes(hasContentDescription("操作")).onLast().performClick()
        tap("举报")
        compose.await { clannad.reports.any { it.targetId == friend.id && it.reason == "🚨 评论：好台词" } }
    }

    @Test
    fun deleteMyOwnNote() {
        val mine = clannad.addNote(me, "要删的一幕", "草稿")
        clannad.addNote(friend, "别人的一幕", "正文")
        openModule("灵感回廊", "🎭 舞台剧·灵感回廊")
        compose.awaitText("要删的一幕")
        inCard("要删的一幕", hasContentDescription("点赞"), 250f).performClick()
        compose.await { mine !in clannad.notes && compose.onAllNodesWithText("要删的一幕").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("别人的一幕").assertExists()
    }

    @Test
    fun photoWallInTwoColumnsPaged() {
        (1..11).forEach { clannad.addPhoto(friend, "寄语$it") }
        openModule("毕业照", "🌸 樱花树下的合照")
        compose.awaitText("朋也 · 寄语11")
        assertTrue((left("朋也 · 寄语11") < 200f) != (left("朋也 · 寄语10") < 200f))
        scrollToEnd("— 已经到底啦 —")
        compose.awaitText("朋也 · 寄语1")
    }

    @Test
    fun uploadPhotoWithMessage() {
        openModule("毕业照", "🌸 樱花树下的合照")
        tap("📷 上传")
        compose.awaitText("📷 上传你的毕业记忆")
        pickImage("📷 选择图片")
        field().performTextInput("我们毕业了")
        tap("✨ 发布")
        compose.await { clannad.photos.any { it.message == "我们毕业了" && it.author.id == me.id && it.image.isNotEmpty() } }
        compose.awaitText("渚 · 我们毕业了")
    }

    @Test
    fun uploadWithNoPhotoIsRefused() {
        openModule("毕业照", "🌸 樱花树下的合照")
        tap("📷 上传")
        compose.awaitText("📷 上传你的毕业记忆")
        field().performTextInput("没有照片")
        tap("✨ 发布")
        assertEquals("先选一张照片", ShadowToast.getTextOfLatestToast())
        assertTrue(clannad.photos.none { it.author.id == me.id })
    }

    @Test
    fun likeAPhoto() {
        val photo = clannad.addPhoto(friend, "樱花坂")
        openModule("毕业照", "🌸 樱花树下的合照")
        tap("朋也 · 樱花坂")
        compose.onAllNodes(hasContentDescription("点赞")).onLast().performClick()
        compose.await { photo.likes == setOf(me.id) }
    }

    @Test
    fun photoWishesAreRead() {
        val photo = clannad.addPhoto(friend, "坂道的约定")
        clannad.addWish(friend, photo.id, "毕业快乐")
        openModule("毕业照", "🌸 樱花树下的合照")
        tap("朋也 · 坂道的约定")
        compose.awaitText("毕业快乐")
    }

    @Test
    fun memoriesBySeasonAndTheme() {
        clannad.addMemory(friend, "春日坂道", "樱花", "春", "友情")
        clannad.addMemory(friend, "夏日祭典", "烟火", "夏", "恋爱")
        clannad.addMemory(friend, "夏日约定", "海边", "夏", "友情")
        openModule("回忆", "🍂 时光回忆")
        compose.awaitText("春日坂道")
        tap("夏")
        compose.await { compose.onAllNodesWithText("春日坂道").fetchSemanticsNodes().isEmpty() }
        compose.awaitText("夏日祭典")
        tap("友情")
        compose.await { compose.onAllNodesWithText("夏日祭典").fetchSemanticsNodes().isEmpty() }
        compose.awaitText("夏日约定")
    }

    @Test
    fun postAMemory() {
        openModule("回忆", "🍂 时光回忆")
        tap("✍️ 写回忆")
        compose.awaitText("✍️ 写下一段回忆")
        tap("秋")
        tap("家族")
        field(2).performTextInput("秋天的面包")
        field().performTextInput("早苗阿姨的面包")
        tap("发布")
        compose.await { clannad.memories.any { it.title == "秋天的面包" && it.season == "秋" && it.theme == "家族" && it.author.id == me.id } }
        compose.awaitText("早苗阿姨的面包")
    }

    @Test
    fun likeAMemory() {
        val memory = clannad.addMemory(friend, "团子大家族", "一起唱歌")
        openModule("回忆", "🍂 时光回忆")
        compose.awaitText("团子大家族")
        inCard("团子大家族", hasContentDescription("点赞")).performClick()
        compose.await { memory.likes == setOf(me.id) }
    }

    @Test
    fun leaveAMessageOnAMemory() {
        val memory = clannad.addMemory(friend, "光坂的约定", "再见了")
        openModule("回忆", "🍂 时光回忆")
        tap("光坂的约定")
        compose.awaitText("回忆详情")
        field().performTextInput("一起毕业吧")
        tap("留言")
        compose.await { memory.messages.any { it.first.id == me.id && it.second == "一起毕业吧" } }
        compose.awaitText("一起毕业吧")
        assertEquals("留言成功", ShadowToast.getTextOfLatestToast())
    }
}
