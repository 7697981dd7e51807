/*
 * Novel library tab through MainActivity against the stand-in (jobs C1-C7): browse by category,
 * search with paging, bookshelf, reviews, the chapter reader, publishing a work or a series chapter
 * through the publish sheet with its checks, and my bookshelf and series.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * Each test gets a fresh user from newUser, so the tag below differs from test to test. Seeded
 * titles and categories carry that tag, so the search and category checks here can only match
 * books this test added.
 */
@RunWith(AndroidJUnit4::class)
class NovelTest {
    @get:Rule
    val compose = appRule()

    private val novels = StandInServer.app.novels
    /**
     * The nickname 读者 matters: books whose author is 读者 count as this user's own series, both for
     * the comic test and for the series test.
     */
    private val me = newUser("reader", "读者")
    /**
     * The username is prefix_counter, so the tag is that counter. For example, "reader_3" gives
     * "3".
     */
    private val tag = me.username.substringAfter('_')

    /**
     * Every test starts from the login screen, then opens the library tab and waits for its search
     * button before doing anything else.
     */
    private fun openLibrary() {
        compose.loginAs(me)
        compose.openTab("书库")
        compose.awaitText("🔍 搜索")
    }

    // 数据异步加载，等到列表里出现该文字再滚过去
    private fun scrollTo(text: String) = compose.await { runCatching { compose.scrollListTo(text) }.isSuccess }

    // 经搜索打开一本书的详情
    private fun openBook(title: String) {
        openLibrary()
        compose.onNodeWithText("🔍 搜索").performClick()
        // This assumes the search page shows exactly one text field.
        compose.onNode(hasSetTextAction()).performTextInput(title)
        compose.onNodeWithText("搜索").performClick()
        // Results list a book as "author · category". Every caller seeds author 作者 and category
        // 奇幻, and onNodeWithText needs exactly one match, so the searched title must give a single
        // row.
        compose.awaitText("作者 · 奇幻")
        compose.onNodeWithText("作者 · 奇幻").performClick()
        // The 目录 heading shows that the detail page has loaded.
        compose.awaitText("目录")
    }

    @Test
    fun libraryListsAllBooksOfTheChosenCategory() {
        novels.addNovel("星海$tag", "作者甲", "奇幻$tag", listOf("启程" to "第一章正文"))
        novels.addNovel("校园$tag", "作者乙", "日常$tag", listOf("开学" to "第一章正文"))
        openLibrary()
        // Library rows read "author · category · status · n 章". Reaching the 乙 row first proves
        // the unfiltered list holds both categories.
        scrollTo("作者乙 · 日常$tag · 连载中 · 1 章")
        scrollTo("奇幻$tag")
        compose.onNodeWithText("奇幻$tag").performClick()
        // After choosing the 甲 category, this waits until the 乙 row can no longer be scrolled to,
        // meaning the filter has removed it.
        compose.await { runCatching { compose.scrollListTo("作者乙 · 日常$tag · 连载中 · 1 章") }.isFailure }
        scrollTo("作者甲 · 奇幻$tag · 连载中 · 1 章")
        compose.onNodeWithText("作者甲 · 奇幻$tag · 连载中 · 1 章").performClick()
        compose.awaitText("目录")
        compose.onNodeWithText("星海$tag").assertExists()
    }

    @Test
    fun searchPagesTenResultsAtATime() {
        // repeat counts from 0, so the titles run 第0 部 to 第11 部, twelve books in all.
        repeat(12) { novels.addNovel("搜$tag 第$it 部", "作者", "奇幻", listOf("一" to "正文")) }
        openLibrary()
        compose.onNodeWithText("🔍 搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("搜$tag")
        compose.onNodeWithText("搜索").performClick()
        scrollTo("加载更多")
        // The first page holds ten results, 第0 to 第9. The eleventh title, 第10 部, must not be
        // reachable yet. hasText matches whole text, so 第1 部 does not count.
        assertTrue(runCatching { compose.scrollListTo("搜$tag 第10 部") }.isFailure)
        compose.onNodeWithText("加载更多").performClick()
        // After one 加载更多, the last of the twelve titles is listed.
        scrollTo("搜$tag 第11 部")
    }

    @Test
    fun bookshelfTogglesWithTheServerState() {
        val novel = novels.addNovel("书架$tag", "作者", "奇幻", listOf("一" to "正文"))
        openBook("书架$tag")
        compose.onNodeWithText("加入书架").performClick()
        compose.awaitText("已在书架")
        assertEquals("已加入书架", ShadowToast.getTextOfLatestToast())
        assertTrue(novel.id in novels.shelves.getValue(me.id))
        compose.onNodeWithText("已在书架").performClick()
        compose.awaitText("加入书架")
        // The entry stays, now without the book, after toggling the book off the shelf.
        assertTrue(novel.id !in novels.shelves.getValue(me.id))
    }

    @Test
    fun reviewWithStarsIsPostedAndListedButEmptyTextIsRefused() {
        val novel = novels.addNovel("书评$tag", "作者", "奇幻", listOf("一" to "正文"))
        openBook("书评$tag")
        compose.onNodeWithText("写书评").performClick()
        // Publishing before typing anything is refused with a toast.
        compose.onNodeWithText("发布").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "书评内容不能为空" }
        // Index 3 is the fourth star node, which gives the rating of 4 checked below.
        compose.onAllNodesWithText("★")[3].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("好看")
        compose.onNodeWithText("发布").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "书评发布成功" }
        compose.awaitText("好看")
        assertEquals(4, novel.reviews.single().rating)
    }

    @Test
    fun readerShowsChaptersInTurnAndReportsProgress() {
        val novel = novels.addNovel("阅读$tag", "作者", "奇幻", listOf("启程" to "很久很久以前", "归来" to "终于回到了家"))
        openBook("阅读$tag")
        // Chapter list entries read "第n章 title".
        compose.onNodeWithText("第1章 启程").performScrollTo().performClick()
        compose.awaitText("很久很久以前")
        // Progress is keyed by (user id, book id) and holds the id of the chapter last opened. The
        // wait covers the report, which arrives after the text is shown.
        compose.await { novels.progress[me.id to novel.id] == novel.chapters[0].id }
        compose.onNodeWithText("下一章").performScrollTo().performClick()
        compose.awaitText("终于回到了家")
        compose.await { novels.progress[me.id to novel.id] == novel.chapters[1].id }
    }

    /**
     * Looks only at the latest toast, waiting until it reads the given text.
     */
    private fun toast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }

    // 书库的「我的连载」「我的书架」里含该文字的一项
    private fun mine(text: String) = compose.await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun comicWithAnImageIsPublishedIntoMySeries() {
        openLibrary()
        compose.onNodeWithText("✍️ 创作").performClick()
        // 漫画 appears on more than one node, and the last one is the one clicked.
        compose.onAllNodesWithText("漫画").onLast().performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("小美好").performClick()
        compose.onNodeWithText("下一步").performClick()
        // Fills the first two fields, title then description.
        compose.fill("猫的一天$tag", "四格漫画")
        compose.onNodeWithText("🖼 添加图片 (0)").performScrollTo().performClick()
        // Writes 100 bytes to a cache file and hands it back as the picked image.
        // TestImageProvider reports its real length to the app.
        compose.returnPickedImage(File(compose.activity.cacheDir, "p.jpg").apply { writeBytes(ByteArray(100)) })
        compose.onNodeWithText("发布").performScrollTo().performClick()
        toast("发布成功")
        val comic = novels.novels.single { it.title == "猫的一天$tag" }
        // The author is this user's nickname, not the username.
        assertEquals(listOf("comic", "小美好", "读者", "四格漫画"), listOf(comic.type, comic.category, comic.author, comic.description))
        assertEquals(1, comic.chapters.single().images.size)
        mine("猫的一天$tag · 1 章")
    }

    @Test
    fun publishSheetStopsAtTheFirstFailedCheck() {
        openLibrary()
        compose.onNodeWithText("✍️ 创作").performClick()
        // Both 下一步 clicks keep the default type and category.
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("下一步").performClick()
        // The title is 21 characters (limit 20), the description 501 (limit 500), and the body 2.
        // Each fix below exposes the next failing check, in this order.
        compose.fill("一二三四五六七八九十一二三四五六七八九十一", "简".repeat(501), "太短")
        compose.onNodeWithText("发布").performClick()
        toast("标题不能超过 20 个字")
        // Clearing the title makes the title pass its length check, so the description limit is
        // hit next.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onNodeWithText("发布").performClick()
        toast("简介不能超过 500 个字")
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onNodeWithText("发布").performClick()
        toast("请填写作品名")
        // With a title set, the body's 1000-character minimum for this type is the next check to
        // fail.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("短篇")
        compose.onNodeWithText("发布").performClick()
        toast("正文至少要 1000 字，现在 2 字")
        // Steps back to the type choice to reach the comic rule, which needs at least one image.
        compose.onNodeWithText("‹ 上一步").performClick()
        compose.onNodeWithText("‹ 上一步").performClick()
        compose.onAllNodesWithText("漫画").onLast().performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("发布").performScrollTo().performClick()
        toast("漫画/插画必须至少上传一张图片！")
    }

    @Test
    fun mySeriesGetsTheNextChapterOnceSeriesAndChapterAreGiven() {
        // The author equals my nickname, so the library lists this book under my series with the
        // ✍️ mark.
        val novel = novels.addNovel("长夜$tag", "读者", "日常", listOf("序" to "正文"))
        openLibrary()
        mine("长夜$tag · 1 章 ✍️")
        compose.onNodeWithText("📖 长夜$tag · 1 章 ✍️").performClick()
        // 继续 without choosing anything is refused.
        compose.onNodeWithText("继续").performClick()
        toast("选一部要继续更新的作品吧")
        // With 开新作品 chosen, a name is required.
        compose.onNodeWithText("开新作品").performClick()
        compose.onNodeWithText("继续").performClick()
        toast("给作品起个名字吧")
        compose.onNodeWithText("继续更新").performClick()
        compose.awaitText("📖 长夜$tag · 1 章")
        compose.onNodeWithText("📖 长夜$tag · 1 章").performClick()
        compose.onNodeWithText("继续").performClick()
        compose.onNodeWithText("发布").performScrollTo().performClick()
        toast("写个章节标题吧")
        // A chapter title plus 499 characters, one short of the chapter minimum of 500.
        compose.fill("第二夜", "字".repeat(499))
        compose.onNodeWithText("发布").performScrollTo().performClick()
        toast("正文至少要 500 字，现在 499 字")
        // Appends one character to the body field, reaching exactly 500.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("字")
        compose.onNodeWithText("发布").performScrollTo().performClick()
        toast("发布成功")
        // The new chapter is stored after the existing one, in the same book object the test
        // seeded.
        assertEquals(listOf("序", "第二夜"), novel.chapters.map { it.title })
        mine("长夜$tag · 2 章 ✍️")
    }

    @Test
    fun libraryListsMyBookshelf() {
        val novel = novels.addNovel("藏书$tag", "作者", "奇幻", listOf("一" to "正文"))
        // The shelf is written straight into the store, without going through the UI.
        novels.shelves[me.id] = mutableSetOf(novel.id)
        openLibrary()
        mine("📖 藏书$tag")
        compose.onNodeWithText("📖 藏书$tag").performClick()
        compose.awaitText("已在书架")
    }
}
