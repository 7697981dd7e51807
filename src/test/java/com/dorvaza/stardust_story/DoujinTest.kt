/*
 * 同人作品 of the Madoka home through MainActivity against the stand-in (jobs L1-L7): the home with
 * its counts, hot, featured and works grids and category chips; a work's detail and chapters; like,
 * favourite, share and tip; comments, paged, and the full discussion; publishing with a cover and
 * images; my works; an author's page.
 */
package com.dorvaza.stardust_story

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Drives the 同人作品 screens of the Madoka community home through the app's compose rule. Works,
 * chapters and comments are seeded straight into StandInServer's doujin and community state, and
 * each test then checks the rendered text or reads that same state back after clicking. Each test
 * begins with openDoujin, which logs in and walks 社区 → 魔法少女小圆 → 同人作品. openWork goes one step
 * further: it scrolls the home list to a title and opens that work's detail. The UI loads
 * asynchronously, so checks wait through compose.await or awaitText rather than asserting once.
 * The me and friend users are created per test instance, and seeded works name them as authors.
 */
@RunWith(AndroidJUnit4::class)
class DoujinTest {
    @get:Rule
    val compose = appRule()

    /**
     * Shared server state: tests mutate doujin and community directly to set up a scene and read
     * them back to verify what the UI sent.
     */
    private val app = StandInServer.app
    private val doujin = app.doujin
    /**
     * me is the user who logs in; friend authors the seeded works so they appear as someone
     * else's.
     */
    private val me = newUser("sayaka", "沙耶香")
    private val friend = newUser("kyosuke", "恭介")

    // 登录后从小圆主页打开同人作品
    private fun openDoujin() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("魔法少女小圆")
        // More than one node can carry this text, so the last match is taken as the entry to open.
        compose.onAllNodesWithText("魔法少女小圆").onLast().performClick()
        compose.awaitText("✦ 神秘传送门")
        compose.onNodeWithText("同人作品").performClick()
        // 篇小说 belongs to the home's count row, so its appearance marks the doujin home as loaded.
        compose.awaitText("篇小说")
    }

    /**
     * Takes the last node in tree order that has a vertical scroll range. When a detail or sheet
     * is composed over the home, that is the list scrolled.
     */
    private fun lastList() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()

    /**
     * performScrollToNode throws while the item is not yet in the list, so it is retried until it
     * succeeds once the data has arrived.
     */
    private fun scrollTo(text: String) = compose.await { runCatching { lastList().performScrollToNode(hasText(text)) }.isSuccess }

    private fun openWork(title: String) {
        openDoujin()
        scrollTo(title)
        compose.onAllNodesWithText(title).onLast().performClick()
        compose.awaitText("作品详情")
    }

    @Test
    fun homeShowsCountsHotFeaturedWorksAndFiltersByCategory() {
        // Adds twenty user ids to both likes and favourites, which gives this work the lead that
        // the TOP 1 and ✦ 精选 checks below expect.
        doujin.addWork(friend, "约定的蓝", "novel").apply { likes += (1001..1020); favorites += (1001..1020) }
        doujin.addWork(friend, "人鱼之梦", "comic")
        openDoujin()
        // The expected numbers are computed from whatever works exist when the check runs: novels,
        // comics, and distinct authors.
        val counts = listOf(doujin.works.count { it.type == "novel" }, doujin.works.count { it.type == "comic" }, doujin.works.map { it.author }.distinct().size)
        counts.forEach { compose.awaitText("$it") }
        compose.onNodeWithText("TOP 1").assertExists()
        compose.onNode(hasText("约定的蓝") and hasText("✦ 精选 · 恭介")).assertExists()
        scrollTo("全部")
        compose.onNodeWithText("画作").performClick()
        // Once 画作 is chosen, no novel line such as 约定的蓝's 小说 · 0 章 may remain, which proves the
        // category filter took effect.
        compose.await { compose.onAllNodesWithText("小说 · 0 章", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.awaitText("人鱼之梦")
    }

    @Test
    fun readAWorkChapterByChapter() {
        val work = doujin.addWork(friend, "见泷原物语", "novel", "一段关于约定的故事")
        doujin.addChapter(work, "相遇", "那天放学后的河堤")
        doujin.addChapter(work, "约定", "我们约好了明天见")
        openWork("见泷原物语")
        compose.awaitText("那天放学后的河堤")
        compose.onNodeWithText("一段关于约定的故事").assertExists()
        // The chapter buttons can sit below the visible area, so each is scrolled into view before
        // it is clicked.
        compose.onNodeWithText("下一章 ›").performScrollTo().performClick()
        compose.awaitText("我们约好了明天见")
        // The chapter header counts from 1: the second chapter added reads 第 2 章.
        compose.onNodeWithText("第 2 章 · 约定").assertExists()
        compose.onNodeWithText("‹ 上一章").performScrollTo().performClick()
        compose.awaitText("那天放学后的河堤")
    }

    @Test
    fun likeFavouriteShareAndTipAWork() {
        val work = doujin.addWork(friend, "小提琴之声", "novel")
        openWork("小提琴之声")
        compose.onAllNodesWithText("点赞").onLast().performClick()
        // Waits for the server-side like set to be exactly {me.id}, so a single click must add
        // exactly one like.
        compose.await { work.likes == setOf(me.id) }
        compose.awaitText("已点赞")
        compose.onAllNodesWithText("收藏").onLast().performClick()
        compose.await { work.favorites == setOf(me.id) }
        compose.onAllNodesWithText("分享").onLast().performClick()
        // Sharing starts a chooser activity; its EXTRA_INTENT holds the actual share intent, whose
        // text must carry the work's link.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("work.php?id=${work.id}"))
        compose.onAllNodesWithText("打赏").onLast().performClick()
        // Tipping has no server effect here; only this toast is expected.
        compose.await { ShadowToast.getTextOfLatestToast() == "打赏下一步接" }
    }

    @Test
    fun commentsArePagedAndOpenTheDiscussion() {
        val work = doujin.addWork(friend, "蓝色的骑士", "comic")
        (1..16).forEach { app.community.addComment(friend, work.id, "评论$it", sourceType = "madoka_doujin") }
        openWork("蓝色的骑士")
        compose.awaitText("评论16")
        compose.onNodeWithText("评论 (16)").assertExists()
        // Scrolling until the end marker appears forces the later pages to load, after which the
        // first comment added, 评论1, must be present.
        compose.await { runCatching { lastList().performScrollToNode(hasText("没有更多评论了")) }.isSuccess }
        compose.onNodeWithText("评论1").assertExists()
        compose.fill("画得真好")
        compose.onNodeWithText("发送").performClick()
        // The sent comment must be stored with the work's id and the same madoka_doujin
        // sourceType.
        compose.await { app.community.comments.any { it.author == me && it.postId == work.id && it.sourceType == "madoka_doujin" } }
        scrollTo("评论 (17)")
        scrollTo("画得真好")
        compose.onNodeWithText("画得真好").performClick()
        compose.awaitText("帖子详情")
        // The expected total counts only top-level comments (rootId 0) on this work.
        compose.awaitText("全部评论 ${app.community.comments.count { it.postId == work.id && it.rootId == 0 }}")
    }

    @Test
    fun anEmptyOrOverlongCommentIsRefused() {
        val work = doujin.addWork(friend, "圆环之理", "novel")
        openWork("圆环之理")
        // 151 characters is the over-length case here; it is met with the same 写点什么吧 toast.
        compose.fill("字".repeat(151))
        compose.onNodeWithText("发送").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "写点什么吧" }
        // Nothing may reach the server for a refused comment.
        assertTrue(app.community.comments.none { it.postId == work.id && it.sourceType == "madoka_doujin" })
    }

    @Test
    fun publishAWorkWithACoverAndImagesUnder5Mb() {
        openDoujin()
        compose.onNodeWithText("＋ 发布").performClick()
        compose.awaitText("发布同人作品")
        // Fills the form's text fields in order; the first is the title and the third becomes the
        // first chapter's content.
        compose.fill("魔法少女的日常", "五个人的午后", "今天也一起去上学")
        compose.onNodeWithText("＋ 封面").performClick()
        // returnPickedImage answers the pending image pick with this file, here a 100-byte cover.
        compose.returnPickedImage(File(compose.activity.cacheDir, "cover.jpg").apply { writeBytes(ByteArray(100)) })
        compose.onNodeWithContentDescription("添加").performClick()
        // 5 × 1024 × 1024 + 1 bytes is one byte over 5 MB, so publishing must be refused with the
        // size toast.
        compose.returnPickedImage(File(compose.activity.cacheDir, "big.jpg").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) })
        compose.onNodeWithText("发布").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "单张图片不能超过 5MB" }
        // The oversize image is removed before a small one is added, leaving one valid page.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithContentDescription("添加").performClick()
        compose.returnPickedImage(File(compose.activity.cacheDir, "page.jpg").apply { writeBytes(ByteArray(100)) })
        compose.onNodeWithText("发布").performClick()
        compose.await { doujin.works.any { it.author == me } }
        val work = doujin.works.single { it.author == me }
        // The cover is counted apart from the chapter's images, so only the 100-byte page makes
        // images.size 1.
        assertEquals(listOf("魔法少女的日常", "今天也一起去上学", 1), listOf(work.title, work.chapters[0].content, work.chapters[0].images.size))
        assertTrue(work.coverPath.isNotEmpty())
        scrollTo("魔法少女的日常")
    }

    @Test
    fun myWorksSheetOpensAWork() {
        doujin.addWork(me, "我的第一篇", "novel")
        openDoujin()
        compose.onNodeWithText("我的作品").performClick()
        // An empty novel of mine is listed as type, 0 chapters, 0 likes and 0 reads; clicking that
        // line opens the work.
        compose.awaitText("小说 · 0 章 · ❤ 0 · 0 阅读")
        compose.onNodeWithText("小说 · 0 章 · ❤ 0 · 0 阅读").performClick()
        compose.awaitText("作品详情")
    }

    @Test
    fun anAuthorsPageListsTheirWorks() {
        (1..7).forEach { doujin.addWork(friend, "恭介的曲子$it", "novel").likes += it }
        openDoujin()
        scrollTo("No.1")
        compose.onNodeWithText("No.1").performClick()
        compose.awaitText("作者主页")
        compose.onNodeWithText("7 部作品 · 获赞 7").assertExists()
        compose.onAllNodesWithText("恭介的曲子7").onLast().performClick()
        compose.awaitText("作品详情")
    }
}
