/*
 * Madoka RPG against the stand-in (jobs N1-N15): the character and game activities launched as the
 * hall launches them (a game login first), character creation, the connection and being kicked
 * out, walking the map among other players, gathering, NPC topics, stories, quests, the shop and
 * healing; a story battle, greyed-out skills and fleeing; chat, friends and parties with a second
 * player on its own socket; life skills, the forge queue and alchemy.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.AppApiStandIn
import com.dorvaza.stardust_story.stubs.RpgStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each test drives the activities through Compose semantics and Robolectric shadows while checking
 * the game state held by StandInServer, such as hero items, gold, quests and the sockets it sees.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MadokaGameTest {
    /**
     * The rule is created with no activity: every test launches its own ActivityScenario, and they
     * are gathered in scenarios so close can shut them.
     */
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * These are shared server objects, not per-test copies, so every test keys its data by the
     * fresh user's id.
     */
    private val rpg = StandInServer.game.rpg
    private val life = StandInServer.game.life
    /**
     * The getter fetches the application context on each read instead of capturing it when the
     * test instance is built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val me = newUser("rpg")
    /**
     * This is assigned only inside play(), so tests that never call play() must not touch it.
     */
    private lateinit var hero: RpgStandIn.Hero
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    /**
     * Extra game sockets opened through socketAs as other players, closed in close with normal
     * code 1000.
     */
    private val sockets = mutableListOf<WebSocket>()

    // 大厅进入游戏前的游戏登录
    @Before
    fun signIn() {
        // Every test starts with a signed-in game session, so the activities find a session cookie
        // and the character test can save a hero.
        gameSignIn(me)
    }

    // 关掉本测试的游戏连接，下一个测试换用户重连
    @After
    fun close() {
        // The order matters: activities go first, then the other players' sockets, then the app's
        // own connection. The wait that follows holds the next test back until the server has
        // really dropped this user.
        scenarios.forEach { it.close() }
        sockets.forEach { it.close(1000, "bye") }
        GameWebSocketManager.disconnect()
        compose.await { me.id !in rpg.socket.sockets }
    }

    // 已有角色时，像大厅那样打开游戏
    private fun play(): ActivityScenario<MadokaGameActivity> {
        // The hero exists on the server before launch, at level 1 on tile (5, 5). Every walking
        // test counts its steps from that tile, so ◀ ▲ ▲ reaches (4, 3) and ▶ ▶ ▼ reaches (7, 6).
        hero = RpgStandIn.Hero(me.id, "魔法少女${me.id}", 1, 5, 5).also { rpg.heroes[me.id] = it }
        val scenario = ActivityScenario.launch<MadokaGameActivity>(Intent(context, MadokaGameActivity::class.java)).also { scenarios += it }
        // Two spaces separate the name from the level in the header text, so the string has to
        // match exactly.
        compose.awaitText("${hero.name}  Lv.1")
        // 连上并认证后，客户端会回报一次自己的位置
        compose.await { rpg.socket.received.any { it.optString("action") == "move" && it.optInt("user_id") == me.id } }
        return scenario
    }

    /**
     * Each key is one tap on an on-screen arrow button, sent in order with no wait between taps.
     */
    private fun walk(vararg keys: String) = keys.forEach { compose.onNodeWithText(it).performClick() }

    /**
     * This polls ShadowToast's most recent toast, so an earlier toast with the same text would
     * also satisfy the wait.
     */
    private fun awaitToast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }

    // 以某个用户的身份直接连上游戏 WebSocket，收下推送
    private fun socketAs(user: AppApiStandIn.User, got: MutableList<JSONObject>) = gameSocketAs(user.id, got).also { sockets += it }

    @Test
    fun createCharacterRetriesAfterAFailureThenTheGameStarts() {
        // Another user already owns the name "已被占用", so the first create attempt has to fail with
        // the name-taken message.
        val other = newUser("taken")
        rpg.heroes[other.id] = RpgStandIn.Hero(other.id, "已被占用", 1, 5, 5)
        val scenario = ActivityScenario.launch<MadokaCharacterActivity>(Intent(context, MadokaCharacterActivity::class.java)).also { scenarios += it }
        compose.awaitText("开始冒险")
        compose.onNodeWithText("老练者").performClick()
        compose.onNodeWithText("巴麻美").performClick()
        compose.fill("已被占用")
        compose.onNodeWithText("开始冒险").performClick()
        compose.onNodeWithText("确认").performClick()
        compose.awaitText("该名字已被使用")
        // The field still holds the rejected name, so it is cleared before the second name is
        // typed. Otherwise fill would append to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.fill("麻美学姐")
        compose.onNodeWithText("开始冒险").performClick()
        compose.onNodeWithText("确认").performClick()
        compose.await { rpg.heroes[me.id] != null }
        // This checks the id the server stored for the class and character picked above; the value
        // 4 is simply what this test expects for that pair.
        assertEquals(4, rpg.heroes[me.id]!!.heroId)
        scenario.onActivity {
            // After a successful create, the character activity starts MadokaGameActivity and
            // passes the chosen name as the character_name extra.
            val started = shadowOf(it).nextStartedActivity
            assertEquals(MadokaGameActivity::class.java.name, started.component!!.className)
            assertEquals("麻美学姐", started.getStringExtra("character_name"))
        }
    }

    @Test
    fun gameSessionCookieGoesBackOnlyToItsServerAndNotOnceExpired() {
        // The jar is read directly from the shared OkHttp client that the game API uses.
        val jar = MadokaGameApiClient.client.cookieJar
        val server = System.getProperty("stardust.server")!!.toHttpUrl()
        // The cookie set by gameSignIn is returned for the configured server URL.
        assertTrue(jar.loadForRequest(server).any { it.name == "game_session" })
        // The same jar gives nothing for a different host, so the session cookie is scoped to its
        // own server.
        assertEquals(emptyList<Cookie>(), jar.loadForRequest("http://other.example/".toHttpUrl()))
        // 服务器让会话过期（如退出登录）后不再带上
        jar.saveFromResponse(server, listOf(Cookie.parse(server, "game_session=; Max-Age=0")!!))
        // A Max-Age=0 cookie with the same name counts as expired under the cookie rules OkHttp
        // applies, so the jar stops sending it.
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(server))
    }

    @Test
    fun gameConnectsLoadsTheHeroAndLeavesWhenKickedOut() {
        val scenario = play()
        // The header reads 250/500, the HP that a new Hero starts with.
        compose.awaitText("❤️ 250/500")
        // A second socket opened as the same user makes the server kick the app's connection,
        // which leads to the toast below and to the activity finishing.
        socketAs(me, Collections.synchronizedList(mutableListOf()))
        awaitToast("账号已在其他设备登录")
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun walkingSeesOtherPlayersAndIsSentBackFromWalls() {
        val friend = newUser("friend")
        // The friend starts at (7, 7), and its socket is opened before play(), so the player list
        // the game loads already contains the friend.
        rpg.heroes[friend.id] = RpgStandIn.Hero(friend.id, "同伴${friend.id}", 2, 7, 7)
        val got = Collections.synchronizedList(mutableListOf<JSONObject>())
        socketAs(friend, got)
        play()
        compose.awaitText("同伴${friend.id}")
        walk("▶")
        // Stepping right from (5, 5) puts the hero on x = 6, and the server forwards that move to
        // the friend's socket as player_moved.
        compose.await { got.any { it.optString("type") == "player_moved" && it.optInt("x") == 6 } }
        // Five steps up from y = 5 would end at y = 0, but both the label and the server hero stop
        // at y = 1, so the last step is refused and the hero is sent back.
        walk("▲", "▲", "▲", "▲", "▲")
        compose.awaitText("📍 (6, 1)")
        assertEquals(1, hero.y)
    }

    @Test
    fun gatheringAResourceGivesItsItem() {
        play()
        // Moving left, left, down lands on (3, 6), where a gathering action is offered.
        walk("◀", "◀", "▼")
        compose.awaitText("采集")
        compose.onNodeWithText("采集").performClick()
        awaitToast("🌿 获得了「樱花瓣」×1")
        compose.awaitText("樱花瓣 · 已采集")
        // One gather adds one item under id 101, the item the toast names.
        assertEquals(1, hero.items[101])
    }

    @Test
    fun npcTopicAcceptsAQuestAndHandsInAnItem() {
        play()
        // Left, up, up reaches the NPC at (4, 3). The story tests use the same tile.
        walk("◀", "▲", "▲")
        compose.awaitText("交谈")
        compose.onNodeWithText("交谈").performClick()
        compose.awaitText("🆕 魔女的传闻")
        compose.onNodeWithText("🆕 魔女的传闻").performClick()
        compose.awaitText("接受委托")
        compose.onNodeWithText("接受委托").performClick()
        awaitToast("已接受任务「收集樱花瓣」")
        // The item is put into the hero's bag on the server mid-test, so the second topic can
        // offer the hand-in without a trip to gather it.
        hero.items[101] = 1
        compose.onNodeWithText("返回话题").performClick()
        compose.onNodeWithText("🆕 樱花的约定").performClick()
        compose.awaitText("交出樱花瓣")
        compose.onNodeWithText("交出樱花瓣").performClick()
        compose.onNodeWithText("确定").performClick()
        awaitToast("已交出 樱花瓣 ×1")
        // Handing in the item sets quest 1 to 0 and removes the item, leaving a count of 0 rather
        // than deleting the entry.
        assertEquals(0, hero.quests[1])
        assertEquals(0, hero.items[101])
    }

    @Test
    fun npcStoryPlaysThenItsBattleStarts() {
        play()
        walk("◀", "▲", "▲")
        compose.awaitText("剧情")
        compose.onNodeWithText("剧情").performClick()
        // The first line of dialogue contains the hero's name, so the expected text is built from
        // hero.name.
        val first = "你好，${hero.name}！你也是新来的魔法少女吗？"
        // Each line has to appear before it is tapped, and each tap moves on to the next line.
        listOf(first, "是的，请多指教。", "那我们一起守护见泷原吧！").forEach {
            compose.awaitText(it)
            compose.onNodeWithText(it).performClick()
        }
        awaitToast("✨ 经验 +20  💰 金币 +10")
        // Finishing the dialogue records story s1 on the server and pays the reward from the
        // toast.
        assertTrue("s1" in hero.stories)
        // The hero steps off the NPC tile and back on before opening the story again, which then
        // offers the story whose line leads into a battle.
        walk("▼", "▲")
        compose.awaitText("剧情")
        compose.onNodeWithText("剧情").performClick()
        compose.awaitText("小心，使魔出现了！")
        compose.onNodeWithText("小心，使魔出现了！").performClick()
        // The check is only that the client asked the server to start the story battle. The battle
        // itself is covered by storyBattleIsFoughtWithAnAttackAndSkillsAndTheWinFinishesTheStory.
        compose.await { rpg.socket.received.any { it.optString("action") == "start_story_battle" && it.optInt("user_id") == me.id } }
    }

    @Test
    fun anNpcWithoutAStorySaysSo() {
        play()
        // Right, right, up, up reaches (7, 3). That NPC has no story but does have a shop, which
        // openShop also uses.
        walk("▶", "▶", "▲", "▲")
        compose.awaitText("剧情")
        compose.onNodeWithText("剧情").performClick()
        awaitToast("暂时没有新的剧情")
    }

    @Test
    fun completedQuestPopsUpAndIsHandedIn() {
        play()
        // Quest 1 is given state 0 after the hero loads, so the next gather finishes it and brings
        // up the completion dialog.
        hero.quests[1] = 0
        walk("◀", "◀", "▼")
        compose.awaitText("采集")
        compose.onNodeWithText("采集").performClick()
        compose.awaitText("🎉 任务完成")
        compose.onNodeWithText("知道了").performClick()
        // From the gathering tile (3, 6), three steps up reach (3, 3), where the quest can be
        // handed in.
        walk("▲", "▲", "▲")
        compose.awaitText("任务")
        compose.onNodeWithText("任务").performClick()
        compose.awaitText("提交任务")
        compose.onNodeWithText("提交任务").performClick()
        awaitToast("任务完成！获得经验 30、金币 50")
        // The gold goes from the starting 100 to 150 with the 50 reward, and the quest state moves
        // from 0 to 2 once handed in.
        compose.awaitText("💰 150")
        assertEquals(2, hero.quests[1])
    }

    private fun openShop() {
        play()
        walk("▶", "▶", "▲", "▲")
        // This waits for the shop button and then for the item list, so callers can click straight
        // into the goods.
        compose.awaitText("商店")
        compose.onNodeWithText("商店").performClick()
        compose.awaitText("回复药水")
    }

    @Test
    fun shopSellsAnItemForGold() {
        openShop()
        compose.onNodeWithText("购买").performClick()
        // The plus button raises the amount from 1 to 2 before confirming.
        compose.onNodeWithText("＋").performClick()
        compose.onNodeWithText("确认购买").performClick()
        awaitToast("购买成功：回复药水 ×2")
        // Buying two potions takes the gold from 100 down to 40, so the pair cost 60.
        compose.awaitText("💰 40")
        assertEquals(2, hero.items[201])
    }

    @Test
    fun shopButtonIsDisabledWhenSoldOutOrGoldIsShort() {
        openShop()
        // With 100 gold, one item is too dear and another is sold out. The test only checks that
        // both buttons are disabled, not how many goods there are.
        compose.onNodeWithText("金币不足").assertIsNotEnabled()
        compose.onNodeWithText("售罄").assertIsNotEnabled()
    }

    @Test
    fun nurseHeals() {
        play()
        // Right, right, down reaches the healer at (7, 6).
        walk("▶", "▶", "▼")
        compose.awaitText("治疗")
        compose.onNodeWithText("治疗").performClick()
        awaitToast("💚 生命与魔力已恢复状态")
        // Healing restores HP from the starting 250 to the full 500.
        compose.awaitText("❤️ 500/500")
    }

    private fun openLifeSkills(tab: String) {
        // This opens the life panel and then switches to the given tab. The caller waits for that
        // tab's content itself.
        compose.onNodeWithText("🛠 生活").performClick()
        compose.onNodeWithText(tab).performClick()
    }

    @Test
    fun lifeSkillIsLearnedFromABookThenEquippedAndForgotten() {
        play()
        // An item 101 is put in the bag before learning; the learn flow relies on the hero holding
        // it.
        hero.items[101] = 1
        openLifeSkills("📖 学习")
        compose.awaitText("学习")
        compose.onNodeWithText("学习").performClick()
        awaitToast("学会了「锻造术」")
        compose.awaitText("已学会")
        // Learning the skill takes 50 of the 100 gold.
        assertEquals(50, hero.gold)
        compose.awaitText("💰 50")
        compose.onNodeWithText("🎯 技能").performClick()
        compose.awaitText("装配")
        compose.onNodeWithText("装配").performClick()
        awaitToast("已装配")
        compose.awaitText("卸下")
        // Forgetting needs a confirmation, and afterwards the empty-state text replaces the list.
        compose.onNodeWithText("忘记").performClick()
        compose.onNodeWithText("确定").performClick()
        awaitToast("已忘记该技能")
        compose.awaitText("还没有学会生活技能")
        assertTrue(life.state(me.id).skills.isEmpty())
    }

    @Test
    fun forgeCraftsARecipeThroughTheQueueAndItsResultIsClaimed() {
        play()
        // Skill 1 is marked as learned and two items 101 are added straight in the life state, so
        // the forge recipe is usable without going through learning.
        life.state(me.id).skills[1] = true
        hero.items[101] = 2
        openLifeSkills("🔨 锻造")
        compose.awaitText("锻造")
        compose.onNodeWithText("锻造").performClick()
        awaitToast("已加入队列")
        compose.awaitText("锻造任务")
        // Joining the queue costs 10 gold (100 → 90), and claiming the result later leaves gold at
        // 90.
        compose.awaitText("💰 90")
        // Setting doneAt to 0 makes the queued job count as finished at once, so the claim button
        // appears without any waiting.
        life.state(me.id).queue.single().doneAt = 0
        // The test switches to the alchemy tab before claiming the forged item.
        compose.onNodeWithText("⚗️ 炼金").performClick()
        compose.awaitText("领取")
        compose.onNodeWithText("领取").performClick()
        awaitToast("已领取")
        assertEquals(1, hero.items[201])
        assertEquals(90, hero.gold)
    }

    @Test
    fun alchemyEnhancesAPieceOfEquipment() {
        play()
        // Skill 2 is marked as learned and one item 202 (the wand at +0) is put in the bag
        // directly.
        life.state(me.id).skills[2] = true
        hero.items[202] = 1
        openLifeSkills("⚗️ 炼金")
        compose.awaitText("🪄 见习魔杖 +0")
        compose.onNodeWithText("🪄 见习魔杖 +0").performClick()
        compose.awaitText("强化")
        compose.onNodeWithText("强化").performClick()
        awaitToast("已提交强化")
        compose.awaitText("强化任务")
        // Submitting the enhancement removes the item from the bag while the job runs and costs 20
        // gold (100 → 80).
        assertEquals(0, hero.items[202])
        assertEquals(80, hero.gold)
        compose.awaitText("💰 80")
    }

    @Test
    fun storyBattleIsFoughtWithAnAttackAndSkillsAndTheWinFinishesTheStory() {
        play()
        // Story s1 is marked as done, so the NPC offers the battle story straight away.
        hero.stories += "s1"
        walk("◀", "▲", "▲")
        compose.awaitText("剧情")
        compose.onNodeWithText("剧情").performClick()
        compose.awaitText("小心，使魔出现了！")
        compose.onNodeWithText("小心，使魔出现了！").performClick()
        compose.awaitText("⚔️ 攻击")
        compose.onNodeWithText("⚔️ 攻击").performClick()
        // An attack or skill is aimed by tapping the enemy after choosing the action.
        compose.onNodeWithText("使魔").performClick()
        // A plain attack takes the enemy from 80 to 60 HP.
        compose.awaitText("60/80")
        repeat(2) {
            compose.onNodeWithText("✨ 技能").performClick()
            compose.onNodeWithText("粉色之箭").performClick()
            compose.onNodeWithText("使魔").performClick()
            // The first cast takes the enemy from 60 to 20, so the skill does 40. The second cast
            // leaves it at or below 0, and the victory title shows.
            compose.awaitText(if (it == 0) "20/80" else "🏆 战斗胜利")
        }
        compose.onNodeWithText("确定").performClick()
        compose.awaitText("✨ 经验 +40  💰 金币 +20")
        // The win records story s2 and leaves the hero with 35 MP after the two casts.
        assertTrue("s2" in hero.stories)
        assertEquals(35, hero.mp)
    }

    @Test
    fun aSkillIsGreyedOutWhenMpIsShortAndFleeingEndsTheBattle() {
        play()
        // With 25 MP, the first skill can still be cast and the second cannot.
        hero.mp = 25
        // The battle is started on the server side against an 80-HP enemy, without any NPC
        // dialogue.
        rpg.socket.battle.start(hero, "使魔", 80)
        compose.awaitText("✨ 技能")
        compose.onNodeWithText("✨ 技能").performClick()
        compose.onNodeWithText("粉色之箭").assertIsEnabled()
        compose.onNodeWithText("治愈之光").assertIsNotEnabled()
        compose.onNodeWithText("🏃 逃跑").performClick()
        compose.awaitText("🏃 成功逃跑")
        // Fleeing removes this user's entry from the server's battle map.
        assertTrue(me.id !in rpg.socket.battle.battles)
    }

    private fun friendOnline(name: String): Pair<AppApiStandIn.User, MutableList<JSONObject>> {
        val friend = newUser("friend")
        // The friend's display name is the given prefix plus its id, so the returned name is
        // unique to this test. The friend connects before play().
        rpg.heroes[friend.id] = RpgStandIn.Hero(friend.id, "$name${friend.id}", 2, 7, 7)
        val got = Collections.synchronizedList(mutableListOf<JSONObject>())
        socketAs(friend, got)
        play()
        compose.awaitText("$name${friend.id}")
        return friend to got
    }

    @Test
    fun chatCountsUnreadWorldMessagesAndWhispersAPlayerPickedOnTheMap() {
        val (friend, got) = friendOnline("同伴")
        // The last socket in sockets is the friend's, so this world message comes from the friend
        // and should raise the unread badge to 1.
        sockets.last().send(JSONObject().put("action", "chat").put("channel", "world").put("text", "大家好").toString())
        compose.awaitText("💬 聊天 1")
        compose.onNodeWithText("💬 聊天 1").performClick()
        compose.awaitText("同伴${friend.id}：大家好")
        compose.onNodeWithText("关闭").performClick()
        // Tapping the friend's name on the map opens the actions for that player, and one of them
        // is the whisper.
        compose.onNodeWithText("同伴${friend.id}").performClick()
        compose.onNodeWithText("私聊").performClick()
        compose.fill("晚上一起巡逻吗")
        compose.onNodeWithText("发送").performClick()
        // The whisper has to reach the friend's own socket with the whisper channel and the exact
        // text.
        compose.await { got.any { it.optString("channel") == "whisper" && it.optString("text") == "晚上一起巡逻吗" } }
        compose.awaitText("晚上一起巡逻吗")
    }

    @Test
    fun friendRequestIsAcceptedThenAPartyInviteAndTheMemberFollowsTheLeaderAndLeaves() {
        val (friend, got) = friendOnline("队长")
        // The friend's raw socket is used to answer the request and to send the invite and moves
        // as that player.
        val ws = sockets.last()
        compose.onNodeWithText("队长${friend.id}").performClick()
        compose.onNodeWithText("加好友").performClick()
        // The request must reach the friend's socket before the friend can accept it.
        compose.await { got.any { it.optString("type") == "friend_request_received" } }
        ws.send(JSONObject().put("action", "request_response").put("type", "friend").put("target_id", me.id).put("accept", true).toString())
        compose.awaitText("🎉 你们已经是好友了！")
        ws.send(JSONObject().put("action", "party_invite").put("target_id", me.id).toString())
        compose.awaitText("组队邀请")
        compose.onNodeWithText("接受").performClick()
        compose.awaitText("跟随队长")
        compose.onNodeWithText("跟随队长").performClick()
        compose.awaitText("取消跟随")
        // The leader moves from (7, 7) to (6, 7), and the following member's position label must
        // track that move.
        ws.send(JSONObject().put("action", "move").put("x", 6).put("y", 7).toString())
        compose.awaitText("📍 (6, 7)")
        compose.onNodeWithText("离队").performClick()
        // Once the member leaves, the party panel's title is gone from the screen and the server
        // no longer has a party for this user.
        compose.await { compose.onAllNodesWithText("👥 队伍").fetchSemanticsNodes().isEmpty() }
        assertTrue(rpg.socket.social.partyOf(me.id) == null)
    }
}
