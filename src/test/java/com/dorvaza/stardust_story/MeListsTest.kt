/*
 * Lists reached from the Me tab through MainActivity against the stand-in (jobs G4, G12): follows
 * and followers with unfollow, and the block list with unblock.
 */
package com.dorvaza.stardust_story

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
}
