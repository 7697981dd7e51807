/*
 * The Madoka RPG's guild against the stand-in (jobs O1-O13): opening the guild from the menu or the
 * guild NPC, creating and applying, the detail with its feed and guild chat, editing, managing
 * members, leaving, applications, buildings, the gold pool, quests, the dungeon fight and
 * disbanding. Set up as MadokaGameTest does; other members are heroes kept in the stand-in.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.AppApiStandIn
import com.dorvaza.stardust_story.stubs.GuildGameStandIn
import com.dorvaza.stardust_story.stubs.RpgStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import kotlinx.coroutines.Dispatchers
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * Exercises the guild screens of MadokaGameActivity, launched through ActivityScenario rather than
 * the app rule, against StandInServer.game.rpg and its guild socket state. signIn runs before each
 * test: it signs in, empties the guild list and registers a hero for me. close then shuts launched
 * scenarios, extra sockets and GameWebSocketManager, and waits until the server has dropped my
 * socket. play launches the game and waits for the hero banner and a move message, so the socket
 * is live before any test clicks. guild() builds a guild that already contains me in a chosen
 * role; openGuild reaches its panel from the menu, openEntry by walking to the NPC.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MadokaGameGuildTest {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    private val rpg = StandInServer.game.rpg
    private val guilds = rpg.socket.guild
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val me = newUser("guild")
    /**
     * Assigned in signIn before every test; tests read and change its gold and items.
     */
    private lateinit var hero: RpgStandIn.Hero
    /**
     * Every launched scenario and extra socket is kept here so close can shut it after the test.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    private val sockets = mutableListOf<WebSocket>()

    @Before
    fun signIn() {
        gameSignIn(me)
        guilds.guilds.clear()
        // Stores the hero under me.id so the game server finds it when play connects.
        hero = RpgStandIn.Hero(me.id, "魔法少女${me.id}", 1, 5, 5).also { rpg.heroes[me.id] = it }
    }

    @After
    fun close() {
        scenarios.forEach { it.close() }
        // 1000 is the normal-closure code for a WebSocket close.
        sockets.forEach { it.close(1000, "bye") }
        GameWebSocketManager.disconnect()
        // Waiting until my socket is gone keeps the next test from meeting a connection left over
        // from this one.
        compose.await { me.id !in rpg.socket.sockets }
    }

    private fun play() {
        scenarios += ActivityScenario.launch<MadokaGameActivity>(Intent(context, MadokaGameActivity::class.java))
        compose.awaitText("${hero.name}  Lv.1")
        // A move message from my user id shows that the game socket is connected and sending.
        compose.await { rpg.socket.received.any { it.optString("action") == "move" && it.optInt("user_id") == me.id } }
    }

    /**
     * Creates another user and registers a hero named 同伴<id> for it, which is the name the guild
     * screens display.
     */
    private fun player(prefix: String) = newUser(prefix).also { rpg.heroes[it.id] = RpgStandIn.Hero(it.id, "同伴${it.id}", 2, 7, 7) }

    // 公会：我是 myRole，others 是会长（我不是会长时）或成员
    private fun guild(vararg others: AppApiStandIn.User, myRole: String = "leader") =
        GuildGameStandIn.Guild(me.id, "见泷原守护", "一起守护", "🌸").also { g ->
            g.members[me.id] = GuildGameStandIn.Member(me.id, myRole)
            others.forEachIndexed { i, u -> g.members[u.id] = GuildGameStandIn.Member(u.id, if (myRole != "leader" && i == 0) "leader" else "member") }
            // Adding the guild to the server's list is what makes it visible to the game.
            guilds.guilds += g
        }

    /**
     * index picks among several buttons with the same label, counted in tree order.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()
    private fun awaitToast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Matches by substring, for lines that carry changing numbers or a countdown.
     */
    private fun awaitPart(text: String) = compose.await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // 走到公会管理员旁，打开公会入口
    private fun openEntry() {
        play()
        // Four ▶ steps walk the hero to the guild NPC, where the 公会 option appears.
        repeat(4) { click("▶") }
        compose.awaitText("公会")
        click("公会")
        compose.awaitText("创建公会")
    }

    private fun openGuild(tab: String? = null) {
        play()
        click("🏰 公会")
        // The 宣言： line shows only in the guild panel, so its presence marks the panel as open.
        awaitPart("宣言：")
        if (tab != null) click(tab)
    }

    @Test
    fun guildMenuGivesANonMemberAHintAndAMemberThePanel() {
        play()
        click("🏰 公会")
        compose.awaitText("请前往 NPC 处创建或加入公会")
        // The guild is created after the first click; the second click asks again and now gets the
        // panel.
        guild()
        click("🏰 公会")
        compose.awaitText("宣言：一起守护")
    }

    @Test
    fun createAGuildAtTheGuildNpc() {
        openEntry()
        click("创建公会")
        compose.fill("樱花会", "一起加油")
        click("创建（💰100）")
        awaitToast("创建成功")
        compose.awaitText("宣言：一起加油")
        val g = guilds.guildOf(me.id)!!
        assertEquals("樱花会" to "leader", g.name to g.members[me.id]!!.role)
        // Creating costs 💰100, and the hero's gold display drops to 0.
        compose.awaitText("💰 0")
    }

    @Test
    fun browseGuildsAndApplyWithAMessage() {
        val g = guild(player("lead"), myRole = "none").also { it.members.remove(me.id) }
        openEntry()
        compose.awaitText("🌸 见泷原守护  Lv.1")
        click("申请")
        compose.fill("请多指教")
        click("发送申请")
        awaitToast("申请已提交，请等待会长审核")
        assertEquals("请多指教", g.applications.single { it.userId == me.id }.message)
    }

    @Test
    fun detailShowsFeedAndGuildChatAndClosesOnceNoLongerInTheGuild() {
        val lead = player("lead")
        val g = guild(lead, myRole = "member")
        g.feeds += JSONObject().put("time", "12-01 10:00").put("text", "同伴${lead.id} 创建了公会")
        // A second socket as lead sends guild chat; it is tracked so close shuts it.
        val ws = gameSocketAs(lead.id, mutableListOf()).also { sockets += it }
        openGuild()
        compose.awaitText("12-01 10:00  同伴${lead.id} 创建了公会")
        // Waits until lead is connected, so the chat below comes from a registered socket.
        compose.await { lead.id in rpg.socket.sockets }
        ws.send(JSONObject().put("action", "chat").put("channel", "guild").put("text", "集合啦").toString())
        click("关闭")
        click("💬 聊天")
        click("公会")
        compose.awaitText("同伴${lead.id}：集合啦")
        click("关闭")
        click("🏰 公会")
        awaitPart("宣言：")
        g.members.remove(me.id)
        click("刷新")
        awaitToast("你已不在任何公会中")
        compose.await { compose.onAllNodesWithText("宣言：", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun leaderAcceptsOneApplicationAndRejectsAnother() {
        val (a, b) = player("a") to player("b")
        val g = guild()
        g.applications += GuildGameStandIn.Application(9001, a.id, "带我一个", "12-01 10:00")
        g.applications += GuildGameStandIn.Application(9002, b.id, "我也来", "12-01 10:05")
        openGuild("成员")
        compose.awaitText("同伴${a.id}  Lv.1  12-01 10:00：带我一个")
        // The first 同意 belongs to a's application; once it is handled, the only 拒绝 left is b's.
        click("同意")
        awaitToast("已同意 同伴${a.id} 加入公会")
        compose.awaitText("🌸 同伴${a.id}  Lv.1  成员  贡献 0")
        click("拒绝")
        awaitToast("已拒绝 同伴${b.id} 的申请")
        assertEquals(setOf(me.id, a.id), g.members.keys)
        assertTrue(g.applications.isEmpty())
    }

    @Test
    fun memberLeavesTheGuild() {
        val g = guild(player("lead"), myRole = "member")
        openGuild()
        click("退出公会")
        awaitToast("✅ 你已退出公会")
        compose.await { compose.onAllNodesWithText("宣言：", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(me.id !in g.members)
    }

    @Test
    fun leaderEditsTheTagline() {
        val g = guild()
        openGuild()
        click("改宣言")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.fill("守护大家的笑容")
        click("保存")
        awaitToast("保存成功")
        compose.awaitText("宣言：守护大家的笑容")
        assertEquals("守护大家的笑容", g.tagline)
    }

    @Test
    fun leaderAppointsRevokesKicksAndTransfers() {
        val (a, b) = player("a") to player("b")
        val g = guild(a, b)
        openGuild("成员")
        click("任命副会长")
        awaitToast("✅ 已任命 同伴${a.id} 为副会长")
        click("撤销副会长")
        awaitToast("✅ 已撤销 同伴${a.id} 的副会长")
        // Index 1 targets the second member's 踢出, which is b's, as the toast confirms.
        click("踢出", 1)
        awaitToast("✅ 已将 同伴${b.id} 移出公会")
        click("转让会长")
        awaitToast("✅ 已将会长转让给 同伴${a.id}")
        compose.await { compose.onAllNodesWithText("踢出").fetchSemanticsNodes().isEmpty() }
        assertEquals(mapOf(me.id to "member", a.id to "leader"), g.members.mapValues { it.value.role })
    }

    @Test
    fun leaderUpgradesTheHallWithACountdown() {
        val g = guild()
        openGuild("建筑")
        click("升级（60 秒）")
        awaitToast("🚧 升级开始!")
        awaitPart("🚧 公会大厅 升级到 Lv.2：剩余")
        compose.awaitText("升级中...")
        // Starting the hall upgrade leaves 200 in the guild pool, which shows 300 when fresh in
        // memberClaimsGuildGold, and records hall as the upgrading building.
        assertEquals(200, g.gold)
        assertEquals("hall", g.upgrade!!.key)
    }

    @Test
    fun memberClaimsGuildGold() {
        val g = guild(player("lead"), myRole = "member")
        openGuild()
        compose.awaitText("💰 金币池 300 · 可领 10~50")
        click("领取")
        // The claim yields 50, the top of the 10~50 range: the hero's gold goes from 100 to 150
        // and the pool from 300 to 250.
        awaitToast("🎉 领取了 50 金币")
        compose.awaitText("💰 150")
        compose.awaitText("已领取")
        assertEquals(250, g.gold)
    }

    @Test
    fun leaderClaimsTheQuestOnceAMemberJoined() {
        guild(player("a"))
        openGuild("任务")
        // With one other member the guild has 2 of 2 members, which meets the quest's condition.
        compose.awaitText("成员人数 2/2 · 我的贡献 1/1")
        click("领取奖励")
        awaitToast("🎁 获得 💰80、公会贡献 +10")
        compose.awaitText("已领取")
        // The 💰80 reward on top of the hero's 100 gives 180.
        assertEquals(180, hero.gold)
    }

    @Test
    fun dungeonFightStartsThroughTheBattleLoop() {
        guild()
        // Gives the hero one of item 202, which entering the dungeon consumes as 💎魔法石.
        hero.items[202] = 1
        openGuild("副本")
        compose.awaitText("🔒 公会大厅 Lv.3 解锁")
        click("进入挑战")
        compose.awaitText("玩偶之家的魔女")
        awaitToast("已消耗:💎魔法石×1")
        assertEquals(0, hero.items[202])
        // The fight must be registered in the battle state under my id.
        assertTrue(me.id in rpg.socket.battle.battles)
    }

    @Test
    fun leaderDisbandsAfterTypingTheGuildName() {
        val g = guild()
        openGuild()
        click("解散公会")
        // The confirmation text must equal the guild's name for the disband to go through.
        compose.fill("见泷原守护")
        click("确认解散")
        awaitToast("公会已解散")
        assertTrue(g !in guilds.guilds)
    }

    @Test
    fun aWrongDisbandConfirmationGetsTheServersMessage() {
        val g = guild()
        openGuild()
        click("解散公会")
        compose.fill("随便写写")
        click("确认解散")
        // A wrong name brings the server's message as a toast; the dialog stays open and the guild
        // stays in the list.
        awaitToast("确认文字不正确，请输入公会名「见泷原守护」")
        compose.awaitText("确认解散")
        assertTrue(g in guilds.guilds)
    }
}
