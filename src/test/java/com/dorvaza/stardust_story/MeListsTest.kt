/*
 * Lists reached from the Me tab through MainActivity against the stand-in (jobs G4-G13): follows
 * and followers with unfollow, favourites with un-favourite, my works and my comments opening what they
 * belong to, recent activity by tab with load more, the bag (use, discard, gift to a friend), the
 * collection and achievements, the block list with unblock, and another user's card opened from a
 * comment's avatar (follow, gift a giftable item, block).
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MeListsTest {
    @get:Rule
    val compose = appRule()

    private val me = newUser("lin", "小林")
    private val stand = StandInServer.app.me
    private val community = StandInServer.app.community
    private val novels = StandInServer.app.novels

    /**
     * Logs in, switches to the 我的 tab and waits for the nickname 小林 so the Me screen has loaded.
     * It then scrolls the menu row into view before clicking, because rows lower in the list may
     * be off screen.
     */
    private fun open(menu: String) {
        compose.loginAs(me)
        compose.onNodeWithText("我的").performClick()
        compose.awaitText("小林")
        compose.onNodeWithText(menu).performScrollTo().performClick()
    }

    @Test
    fun followsShowCountMutualAndUnfollow() {
        // Each test gets a fresh user, since JUnit builds a new MeListsTest instance per test and
        // the fields call newUser again.
        val (a, b, c) = listOf(newUser("a", "阿明"), newUser("b", "阿红"), newUser("c", "阿青"))
        // Pairs read as (follower, followee). Me follows a and b, and a and c follow me, so a is
        // the only mutual follow.
        stand.follows += listOf(me.id to a.id, a.id to me.id, me.id to b.id, c.id to me.id)
        open("关注与粉丝")
        compose.awaitText("阿红")
        // The 2 counts me→a and me→b. The follow from c to me is not included.
        compose.onNodeWithText("已关注 2/50").assertExists()
        compose.onNodeWithText("互相关注").assertExists()
        // Index 1 relies on the follows list showing 阿明 before 阿红, so the second unfollow button
        // belongs to 阿红.
        compose.onAllNodesWithText("取消关注")[1].performClick()
        // The screen updates after the server call returns, so the test polls until 阿红 is gone
        // rather than asserting at once.
        compose.await { compose.onAllNodesWithText("阿红").fetchSemanticsNodes().isEmpty() }
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast())
        // The followers tab must list both users who follow me: a (mutual) and c (one-way).
        compose.onNodeWithText("我的粉丝").performClick()
        compose.awaitText("阿青")
        compose.onNodeWithText("阿明").assertExists()
    }

    @Test
    fun recentActivityPagesByTab() {
        val fan = newUser("fan", "小粉")
        // Seeds 22 notifications in all: 21 friend_activity entries numbered 0 to 20, then the
        // achievement. The test expects entry 0 to be reached through load more rather than on the
        // first page.
        repeat(21) { StandInServer.app.notifications.notify(me, fan, "friend_activity", "小粉 赞了你 $it", "", 0) }
        StandInServer.app.notifications.notify(me, fan, "achievement", "达成成就「初次关注」", "", 0)
        open("最近动态")
        compose.awaitText("达成成就「初次关注」")
        // The load-more button sits at the end of the list, so it is scrolled into view before the
        // click.
        compose.scrollListTo("🌸 加载更多")
        compose.onNodeWithText("🌸 加载更多").performClick()
        compose.awaitText("小粉 赞了你 0")
        // On the 成就 tab, the substring match on 小粉 赞了你 covers all 21 friend_activity rows. The
        // wait ends only when none of them remains and the achievement row is still shown.
        compose.onNodeWithText("成就").performClick()
        compose.await { compose.onAllNodesWithText("小粉 赞了你", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("达成成就「初次关注」").assertExists()
    }

    @Test
    fun blockListShowsCountAndUnblocks() {
        val (x, y) = listOf(newUser("x", "路人甲"), newUser("y", "路人乙"))
        // Pairs read as (blocker, blocked). The header shows the count of my own blocks.
        stand.blocks += listOf(me.id to x.id, me.id to y.id)
        open("黑名单")
        compose.awaitText("🚫 黑名单 (2)")
        // The first unblock button removes x; the final assertion proves this by leaving only
        // me→y.
        compose.onAllNodesWithText("解除拉黑")[0].performClick()
        compose.awaitText("🚫 黑名单 (1)")
        assertEquals("已解除拉黑", ShadowToast.getTextOfLatestToast())
        // Filtering by me as blocker means blocks held by other users cannot affect the result.
        assertEquals(setOf(me.id to y.id), stand.blocks.filter { it.first == me.id }.toSet())
    }

    @Test
    fun bagUsesAndDiscardsItemsByTheirActions() {
        // The candy starts at quantity 2. It keeps the default actions, which here include 使用
        // (use).
        val candy = stand.giveItem(me, "苹果糖", "🍬", 2)
        // The map is given only the discard action. The test expects no 使用 button for it, so the
        // buttons come from the item's own actions.
        stand.giveItem(me, "旧地图", "🗺️", 1, listOf("discard"))
        open("我的背包")
        compose.awaitText("苹果糖")
        compose.onNodeWithText("苹果糖").performClick()
        compose.onNodeWithText("使用").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "使用了「苹果糖」" }
        // The test reads the same item object that giveItem returned, so using the candy must
        // lower its quantity on the server from 2 to 1.
        assertEquals(1, candy.quantity)
        compose.onNodeWithText("旧地图").performClick()
        compose.onNodeWithText("使用").assertDoesNotExist()
        compose.onNodeWithText("丢弃").performClick()
        compose.await { compose.onAllNodesWithText("旧地图").fetchSemanticsNodes().isEmpty() }
        // The candy stays listed because one is left; only the discarded map is gone from my
        // items.
        assertEquals(listOf("苹果糖"), stand.items.filter { it.owner == me.id }.map { it.name })
    }

    @Test
    fun giftConfirmStaysDisabledUntilAFriendIsPickedAndSurvivesANetworkFailure() {
        val friend = newUser("aoi", "小葵")
        // Following 小葵 is what puts them in the gift recipient picker.
        stand.follows += me.id to friend.id
        stand.giveItem(me, "星星糖", "⭐")
        open("我的背包")
        compose.awaitText("星星糖")
        compose.onNodeWithText("星星糖").performClick()
        compose.onNodeWithText("赠送").performClick()
        compose.awaitText("小葵")
        compose.onNodeWithText("确认赠送").assertIsNotEnabled()
        compose.onNodeWithText("小葵").performClick()
        // Selecting the friend happens before the server is cut off. The network failure must then
        // leave both the selection and the enabled confirm button in place for the retry.
        serverUnreachable()
        compose.onNodeWithText("确认赠送").assertIsEnabled().performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "网络异常" }
        // Restarts the server. The second confirm uses the selection kept from before the failure,
        // with no new pick.
        StandInServer.start()
        compose.onNodeWithText("确认赠送").assertIsEnabled().performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "送出了「星星糖」" }
        // The one 星星糖 must now belong to the friend, so the retry transferred it once.
        assertEquals(listOf(friend.id), stand.items.filter { it.name == "星星糖" }.map { it.owner })
    }

    @Test
    fun collectionLightsOwnedKindsAndAchievements() {
        // A kind owned only by another user must not count toward my collection or appear on the
        // screen.
        stand.giveItem(newUser("other"), "旧地图", "🗺️")
        stand.giveItem(me, "苹果糖", "🍬")
        stand.giveItem(me, "星星糖", "⭐")
        // A single follow is enough to unlock the 初次关注 achievement.
        stand.follows += me.id to newUser("idol").id
        open("我的图鉴")
        compose.awaitText("已收集 2/${stand.itemKinds.size}")
        compose.onNodeWithText("苹果糖").assertExists()
        compose.onNodeWithText("旧地图").assertDoesNotExist()
        // Both labels must be present, so at least one achievement is reached and at least one is
        // not.
        listOf("初次关注", "已达成", "未达成").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun favouritesListPostsAndNovelsAndUnfavourite() {
        // Puts my id in the post's favourites set directly, without going through the UI.
        community.addPost(newUser("w"), "樱花树下", "春天").favorites += me.id
        // A novel counts as a favourite when its id is on my shelf set in novels.shelves.
        novels.shelves[me.id] = mutableSetOf(novels.addNovel("收藏的星海", "作者", "奇幻", emptyList()).id)
        open("我的收藏")
        compose.awaitText("收藏的星海")
        // The first 取消收藏 button belongs to the post, so the post is listed ahead of the novel.
        compose.onAllNodesWithText("取消收藏")[0].performClick()
        compose.await { compose.onAllNodesWithText("樱花树下").fetchSemanticsNodes().isEmpty() }
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast())
        // onNodeWithText fails if more than one node matches, so exactly one unfavourite button
        // (the novel's) must be left here.
        compose.onNodeWithText("取消收藏").performClick()
        compose.awaitText("还没有收藏任何内容~")
        // After the last unfavourite the shelf is an empty set, not a removed key.
        assertEquals(emptySet<Int>(), novels.shelves[me.id])
    }

    @Test
    fun worksOpenAPostOrANovelInTheLibrary() {
        // The like from another user gives the post one like and no comments, which the detail
        // screen must show.
        community.toggleLike(newUser("fan"), community.addPost(me, "我的第一条动态", "你好"))
        // addNovel is given no user, only the author text 小林, which matches my nickname. The novel
        // is still expected to show under my works.
        novels.addNovel("小林的长篇", "小林", "日常", listOf("序章" to "很久以前"))
        open("我的作品")
        compose.awaitText("我的第一条动态")
        compose.onNodeWithText("我的第一条动态").performClick()
        compose.awaitText("帖子详情")
        // 只带 id 打开的帖子从服务器载入：正文与赞数
        compose.awaitText("你好")
        compose.awaitText("1 赞 · 0 评论")
        // Going back returns to the Me screen, so the 我的作品 row is scrolled to and opened again.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("我的作品").performScrollTo().performClick()
        compose.awaitText("小林的长篇")
        compose.onNodeWithText("小林的长篇").performClick()
        // 加入书架 only appears on the novel's page in the library, which shows that the work opened
        // there.
        compose.awaitText("加入书架")
    }

    @Test
    fun myCommentsOpenTheCommentedPost() {
        val post = community.addPost(newUser("op"), "今天吃什么", "求推荐")
        // Me comments on another user's post, so the post appears in my comments only because of
        // that comment.
        community.addComment(me, post.id, "吃蛋糕吧")
        open("我的评论")
        compose.awaitText("在《今天吃什么》下评论")
        compose.onNodeWithText("吃蛋糕吧").performClick()
        compose.awaitText("帖子详情")
        // A count of 1 confirms the opened post is the one holding my comment.
        compose.awaitText("全部评论 1")
    }

    @Test
    fun commentAvatarOpensTheUserCardToFollowGiftAndBlock() {
        val other = newUser("cat", "猫猫")
        // The fish keeps the default actions, so it can be gifted. The newspaper only allows
        // discard.
        stand.giveItem(me, "小鱼干", "🐟")
        stand.giveItem(me, "旧报纸", "📰", 1, listOf("discard"))
        // Gives the commenter a unique avatar emoji, so the avatar node can be found by its text
        // later.
        stand.profile(other).avatar = "🐱"
        val post = community.addPost(newUser("op"), "晒猫时间", "来看猫")
        community.addComment(other, post.id, "喵")
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("晒猫时间")
        compose.onNodeWithText("晒猫时间").performClick()
        compose.awaitText("喵")
        compose.onNodeWithText("🐱").performClick()
        compose.awaitText("猫猫")
        compose.onNodeWithText("关注").performClick()
        compose.awaitText("已关注")
        // Following from the user card must show the toast and also store the me→other pair on the
        // server.
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast())
        assertTrue(me.id to other.id in stand.follows)
        compose.onNodeWithText("送礼").performClick()
        compose.awaitText("旧报纸")
        // The newspaper is listed in the gift picker, but choosing it must leave confirm disabled
        // because gifting is not among its actions.
        compose.onNodeWithText("旧报纸").performClick()
        compose.onNodeWithText("确认赠送").assertIsNotEnabled()
        compose.onNodeWithText("小鱼干").performClick()
        compose.onNodeWithText("确认赠送").assertIsEnabled().performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "送出了「小鱼干」" }
        assertEquals(listOf(other.id), stand.items.filter { it.name == "小鱼干" }.map { it.owner })
        compose.onNodeWithText("拉黑").performClick()
        // The block button disappears once the block succeeds; the server must then hold the
        // me→other pair.
        compose.await { compose.onAllNodesWithText("拉黑").fetchSemanticsNodes().isEmpty() }
        assertEquals("已拉黑", ShadowToast.getTextOfLatestToast())
        assertTrue(me.id to other.id in stand.blocks)
    }
}
