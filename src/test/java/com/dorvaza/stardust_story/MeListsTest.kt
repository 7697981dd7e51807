/*
 * Lists reached from the Me tab through MainActivity against the stand-in (jobs G4, G9-G12): follows
 * and followers with unfollow, the bag (use, discard, gift to a friend), the collection and achievements, and the block list with unblock.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import org.junit.Assert.assertEquals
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

    private fun open(menu: String) {
        compose.loginAs(me)
        compose.onNodeWithText("我的").performClick()
        compose.awaitText("小林")
        compose.onNodeWithText(menu).performClick()
    }

    @Test
    fun followsShowCountMutualAndUnfollow() {
        val (a, b, c) = listOf(newUser("a", "阿明"), newUser("b", "阿红"), newUser("c", "阿青"))
        stand.follows += listOf(me.id to a.id, a.id to me.id, me.id to b.id, c.id to me.id)
        open("关注与粉丝")
        compose.awaitText("阿红")
        compose.onNodeWithText("已关注 2/50").assertExists()
        compose.onNodeWithText("互相关注").assertExists()
        compose.onAllNodesWithText("取消关注")[1].performClick()
        compose.await { compose.onAllNodesWithText("阿红").fetchSemanticsNodes().isEmpty() }
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("我的粉丝").performClick()
        compose.awaitText("阿青")
        compose.onNodeWithText("阿明").assertExists()
    }

    @Test
    fun blockListShowsCountAndUnblocks() {
        val (x, y) = listOf(newUser("x", "路人甲"), newUser("y", "路人乙"))
        stand.blocks += listOf(me.id to x.id, me.id to y.id)
        open("黑名单")
        compose.awaitText("🚫 黑名单 (2)")
        compose.onAllNodesWithText("解除拉黑")[0].performClick()
        compose.awaitText("🚫 黑名单 (1)")
        assertEquals("已解除拉黑", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf(me.id to y.id), stand.blocks.filter { it.first == me.id }.toSet())
    }

    @Test
    fun bagUsesAndDiscardsItemsByTheirActions() {
        val candy = stand.giveItem(me, "苹果糖", "🍬", 2)
        stand.giveItem(me, "旧地图", "🗺️", 1, listOf("discard"))
        open("我的背包")
        compose.awaitText("苹果糖")
        compose.onNodeWithText("苹果糖").performClick()
        compose.onNodeWithText("使用").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "使用了「苹果糖」" }
        assertEquals(1, candy.quantity)
        compose.onNodeWithText("旧地图").performClick()
        compose.onNodeWithText("使用").assertDoesNotExist()
        compose.onNodeWithText("丢弃").performClick()
        compose.await { compose.onAllNodesWithText("旧地图").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("苹果糖"), stand.items.filter { it.owner == me.id }.map { it.name })
    }

    @Test
    fun giftConfirmStaysDisabledUntilAFriendIsPicked() {
        val friend = newUser("aoi", "小葵")
        stand.follows += me.id to friend.id
        stand.giveItem(me, "星星糖", "⭐")
        open("我的背包")
        compose.awaitText("星星糖")
        compose.onNodeWithText("星星糖").performClick()
        compose.onNodeWithText("赠送").performClick()
        compose.awaitText("小葵")
        compose.onNodeWithText("确认赠送").assertIsNotEnabled()
        compose.onNodeWithText("小葵").performClick()
        compose.onNodeWithText("确认赠送").assertIsEnabled().performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "送出了「星星糖」" }
        assertEquals(listOf(friend.id), stand.items.filter { it.name == "星星糖" }.map { it.owner })
    }

    @Test
    fun collectionLightsOwnedKindsAndAchievements() {
        stand.giveItem(newUser("other"), "旧地图", "🗺️")
        stand.giveItem(me, "苹果糖", "🍬")
        stand.giveItem(me, "星星糖", "⭐")
        stand.follows += me.id to newUser("idol").id
        open("我的图鉴")
        compose.awaitText("已收集 2/${stand.itemKinds.size}")
        compose.onNodeWithText("苹果糖").assertExists()
        compose.onNodeWithText("旧地图").assertDoesNotExist()
        listOf("初次关注", "已达成", "未达成").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
