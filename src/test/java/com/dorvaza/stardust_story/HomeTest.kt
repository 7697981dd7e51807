/*
 * Home tab through MainActivity against the stand-in (jobs B1-B8): header and unread dot,
 * announcements, recommended users, hot topics, the feed with likes, daily novels, and the
 * sign-in and search calls.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.NovelStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * Checks the home tab after loginAs, seeding announcements, posts, novels, follows and users
 * through StandInServer, then reading that state back after clicks. scrollTo retries on the first
 * node that can scroll to an index, because feed items arrive after the first frame. count is used
 * where the number of matching nodes matters. The last three tests call ApiClient directly, with
 * the activity as context, after openHome has logged in. They parse the replies as JSON to check
 * sign-in and search.
 */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule
    val compose = appRule()

    private val home = StandInServer.app.home
    private val me = newUser("home", "小圆")
    private val other = newUser("friend", "沙耶香")

    /**
     * Number of nodes currently carrying exactly this text; it is 0 when none match, which lets
     * tests assert absence.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    // 首页列表滚动到含该文字的条目（列表加载完之前会重试）
    private fun scrollTo(text: String) = compose.await {
        // Index 0 is the first lazily scrolling list, the home feed; the call throws until the
        // item exists.
        runCatching { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun openHome() {
        compose.loginAs(me)
        // The header shows me's nickname, which marks the home as loaded.
        compose.awaitText("小圆")
    }

    @Test
    fun headerShowsNicknameAndUnreadDotThatTheBellClears() {
        // Creates a follow between other and me, which gives the bell an unread notification to
        // show as a dot.
        StandInServer.app.me.follow(other, me)
        openHome()
        compose.await { count("欢迎回来 ✨") == 1 }
        compose.onNodeWithContentDescription("未读通知").assertExists()
        compose.onNodeWithContentDescription("通知").performClick()
        // No await is used, so the dot must disappear as soon as the bell is clicked.
        compose.onNodeWithContentDescription("未读通知").assertDoesNotExist()
    }

    @Test
    fun announcementBarsOpenTheirAnnouncementAndTheCentreHasTabs() {
        home.announce("site", "主站维护通知", "今晚零点维护一小时")
        home.announce("community", "见泷原茶会", "周末一起喝茶", community = "madoka")
        // This announcement belongs to another community; it must never show under the madoka tab,
        // as the final count checks.
        home.announce("community", "光坂高校祭", "别的社区的公告", community = "clannad")
        openHome()
        compose.awaitText("主站维护通知")
        compose.onNodeWithText("见泷原茶会").assertExists()
        compose.onNodeWithText("主站维护通知").performClick()
        compose.awaitText("今晚零点维护一小时")
        compose.onNodeWithText("知道了").performClick()

        compose.onNodeWithText("公告中心 ›").performClick()
        compose.awaitText("今晚零点维护一小时")
        compose.onNodeWithText("社区公告").performClick()
        compose.awaitText("周末一起喝茶")
        assertEquals(0, count("别的社区的公告"))
    }

    @Test
    fun emptyAnnouncementBarDoesNothingAndNoNovelsShowThePlaceholder() {
        // With both lists emptied, the bars show placeholders and the novel section shows its
        // empty message.
        home.announcements.clear()
        home.novels.clear()
        openHome()
        compose.awaitText("暂无主站公告")
        compose.onNodeWithText("暂无主站公告").performClick()
        compose.onNodeWithText("暂无社区公告").performClick()
        // Clicking a placeholder bar must open no dialog, so no 知道了 button may exist.
        assertEquals(0, count("知道了"))
        scrollTo("今日暂无推荐，去书库发现宝藏吧~")
    }

    @Test
    fun changeBatchReplacesRecommendedUsers() {
        // Four extra users make more candidates than the three cards shown, so a new batch can
        // differ.
        repeat(4) { newUser("fan") }
        openHome()
        compose.await { count("+ 关注") == 3 }
        // Candidates are every user except me and those me already follows, in the users' order.
        val candidates = StandInServer.app.users.filter { it.id != me.id && (me.id to it.id) !in home.follows }
        compose.onNodeWithText("换一批 ›").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "已为你换了一批新同好 ✨" }
        // After one change the card at index 3 is expected, the first past the initial three; the
        // modulo keeps the index in range when there are fewer candidates.
        compose.awaitText(candidates[3 % candidates.size].nickname)
    }

    @Test
    fun followingARecommendedUserRemovesItFromTheList() {
        repeat(3) { newUser("fan") }
        openHome()
        compose.await { count("+ 关注") == 3 }
        compose.onAllNodesWithText("+ 关注")[0].performClick()
        compose.await { home.follows.any { it.first == me.id } }
        // Finds the single user whose id is the target of me's follow, to match the toast's
        // nickname.
        val followed = StandInServer.app.users.single { u -> home.follows.single { it.first == me.id }.second == u.id }
        assertEquals("已关注 ${followed.nickname}", ShadowToast.getTextOfLatestToast())
        // The followed card leaves the list at once, so three buttons become two.
        assertEquals(2, count("+ 关注"))
    }

    @Test
    fun hotTopicChipsComeFromPostsAndOpenOne() {
        // A post's topic becomes a hot-topic chip, shown as # followed by the topic.
        val post = home.post(other, "今日的星空", "猎户座好亮", "星空摄影")
        StandInServer.app.community.addComment(me, post.id, "参宿四在闪")
        openHome()
        compose.awaitText("# 星空摄影")
        compose.onNodeWithText("# 星空摄影").performClick()
        compose.awaitText("帖子详情")
        compose.awaitText("参宿四在闪")
    }

    @Test
    fun feedPostLikeFlipsAtOnceAndReachesTheServer() {
        val post = home.post(other, "魔法少女的日常", "今天也要加油", "日常")
        // Seven distinct users like the post first, so it shows 🤍 7 before me acts.
        repeat(7) { StandInServer.app.community.toggleLike(newUser("fan"), post) }
        openHome()
        scrollTo("🤍 7")
        compose.onNodeWithText("🤍 7").performClick()
        // Checked without waiting: the count and heart must flip to ❤️ 8 locally before the server
        // replies.
        compose.onNodeWithText("❤️ 8").assertExists()
        compose.await { me.id in post.likes }
        // Liking also leaves a notification for the post's author.
        assertTrue(StandInServer.app.notifications.notifications.any { it.to == other.id && it.postId == post.id })
    }

    @Test
    fun feedPostOpensItsDetail() {
        // An empty topic string; the post still appears in the feed.
        home.post(other, "流星许愿", "愿望会实现的", "")
        openHome()
        scrollTo("流星许愿")
        compose.onNodeWithText("流星许愿").performClick()
        compose.awaitText("帖子详情")
        compose.awaitText("还没有评论，快来抢沙发吧~")
    }

    @Test
    fun dailyRecommendedNovelsShowTheirCards() {
        home.novels.clear()
        // A single 5-star review makes the card's rating read ⭐ 5.0, one decimal place.
        StandInServer.app.novels.addNovel("时间的旋律", "晓美焰", "奇幻", listOf("一" to "正文")).reviews += NovelStandIn.Review(1, other, 5, "好看", "")
        openHome()
        scrollTo("时间的旋律")
        compose.onNodeWithText("⭐ 5.0").assertExists()
        compose.onNodeWithText("时间的旋律").performClick()
        compose.awaitText("目录")
    }

    @Test
    fun dailySignInOnlyOnceADay() {
        openHome()
        val first = JSONObject(runBlocking { ApiClient.doSign(compose.activity) })
        // A second sign-in the same day is refused with a message, and the streak stays at 1.
        val second = JSONObject(runBlocking { ApiClient.doSign(compose.activity) })
        val status = JSONObject(runBlocking { ApiClient.getSignStatus(compose.activity) }).getJSONObject("data")
        assertTrue(first.getBoolean("success"))
        assertEquals("今天已经签到过了", second.getString("message"))
        assertTrue(status.getBoolean("signed_today"))
        assertEquals(1, status.getInt("days"))
    }

    @Test
    fun globalSearchFindsPostsAndUsers() {
        home.post(other, "奇迹与魔法", "都是存在的", "")
        openHome()
        val data = JSONObject(runBlocking { ApiClient.globalSearch(compose.activity, "奇迹") }).getJSONObject("data")
        assertEquals("奇迹与魔法", data.getJSONArray("posts").getJSONObject(0).getString("title"))
        val users = JSONObject(runBlocking { ApiClient.globalSearch(compose.activity, "沙耶香") }).getJSONObject("data").getJSONArray("users")
        assertTrue(users.length() > 0)
        // A query of one space is rejected with success false.
        assertFalse(JSONObject(runBlocking { ApiClient.globalSearch(compose.activity, " ") }).getBoolean("success"))
    }
}
