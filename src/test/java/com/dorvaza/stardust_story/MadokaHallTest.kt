/*
 * 枫华命途大厅 (the Madoka game hall) through MainActivity against the stand-in: the mystic portal
 * opens the hall; its home feed (M1) and hero panel (M2).
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.GameHallStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MadokaHallTest {
    @get:Rule
    val compose = appRule()

    private val me = newUser("kyoko", "佐仓杏子")

    // 登录后经小圆主页的神秘传送门进入大厅
    private fun openHall() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("魔法少女小圆")
        compose.onAllNodesWithText("魔法少女小圆").onLast().performClick()
        compose.awaitText("✦ 神秘传送门")
        compose.onNodeWithText("✦ 神秘传送门").performClick()
        compose.awaitText("枫华命途大厅")
    }

    @Test
    fun homeFeedShowsMarketActivityAndGlobalDrops() {
        val seller = newUser("mami", "巴麻美")
        GameHallStandIn.hero(seller)
        GameHallStandIn.listings += GameHallStandIn.Listing(1, seller.id, "红茶杯", "🍵", 120, "2026-12-17 01:00")
        GameHallStandIn.feeds += GameHallStandIn.Feed("击败了魔女", "⚔️", "夏洛特倒下了", JSONArray().put(JSONObject().put("winner", "巴麻美").put("item", "悲叹之种").put("quantity", 2)), "刚刚")
        openHall()
        compose.awaitText("巴麻美 上架了 红茶杯")
        compose.await { compose.onAllNodesWithText("🎁 巴麻美 获得 悲叹之种 ×2", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun heroPanelShowsStatsAndSkills() {
        openHall()
        compose.awaitText("佐仓杏子  Lv.1")
        compose.onNodeWithText("英雄").performClick()
        compose.awaitText("100 / 100")
        compose.awaitText("🏹 魔法箭 Lv.1")
    }
}
