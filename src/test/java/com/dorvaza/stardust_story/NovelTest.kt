/*
 * Novel library tab through MainActivity against the stand-in (jobs C1-C5): browse by category,
 * search with paging, bookshelf, reviews and the chapter reader.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class NovelTest {
    @get:Rule
    val compose = appRule()

    private val novels = StandInServer.app.novels
    private val me = newUser("reader", "读者")
    private val tag = me.username.substringAfter('_')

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
        compose.onNode(hasSetTextAction()).performTextInput(title)
        compose.onNodeWithText("搜索").performClick()
        compose.awaitText("作者 · 奇幻")
        compose.onNodeWithText("作者 · 奇幻").performClick()
        compose.awaitText("目录")
    }

    @Test
    fun libraryListsAllBooksOfTheChosenCategory() {
        novels.addNovel("星海$tag", "作者甲", "奇幻$tag", listOf("启程" to "第一章正文"))
        novels.addNovel("校园$tag", "作者乙", "日常$tag", listOf("开学" to "第一章正文"))
        openLibrary()
        scrollTo("作者乙 · 日常$tag · 连载中 · 1 章")
        scrollTo("奇幻$tag")
        compose.onNodeWithText("奇幻$tag").performClick()
        compose.await { runCatching { compose.scrollListTo("作者乙 · 日常$tag · 连载中 · 1 章") }.isFailure }
        scrollTo("作者甲 · 奇幻$tag · 连载中 · 1 章")
        compose.onNodeWithText("作者甲 · 奇幻$tag · 连载中 · 1 章").performClick()
        compose.awaitText("目录")
        compose.onNodeWithText("星海$tag").assertExists()
    }

    @Test
    fun searchPagesTenResultsAtATime() {
        repeat(12) { novels.addNovel("搜$tag 第$it 部", "作者", "奇幻", listOf("一" to "正文")) }
        openLibrary()
        compose.onNodeWithText("🔍 搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("搜$tag")
        compose.onNodeWithText("搜索").performClick()
        scrollTo("加载更多")
        assertTrue(runCatching { compose.scrollListTo("搜$tag 第10 部") }.isFailure)
        compose.onNodeWithText("加载更多").performClick()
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
        assertTrue(novel.id !in novels.shelves.getValue(me.id))
    }

    @Test
    fun reviewWithStarsIsPostedAndListedButEmptyTextIsRefused() {
        val novel = novels.addNovel("书评$tag", "作者", "奇幻", listOf("一" to "正文"))
        openBook("书评$tag")
        compose.onNodeWithText("写书评").performClick()
        compose.onNodeWithText("发布").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "书评内容不能为空" }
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
        compose.onNodeWithText("第1章 启程").performScrollTo().performClick()
        compose.awaitText("很久很久以前")
        compose.await { novels.progress[me.id to novel.id] == novel.chapters[0].id }
        compose.onNodeWithText("下一章").performScrollTo().performClick()
        compose.awaitText("终于回到了家")
        compose.await { novels.progress[me.id to novel.id] == novel.chapters[1].id }
    }
}
