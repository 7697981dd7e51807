/*
 * 枫华命途大厅 (the Madoka game hall) through MainActivity against the stand-in: the mystic portal
 * opens the hall (jobs M1-M14): home feed, hero panel, backpack, market (and buying with too little
 * gold), selling and my listings, guides, a guide's comments, publishing, teams, my team, friends,
 * world chat, records and starting the game (entered at the server's position among the players
 * online).
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.GameHallStandIn
import com.dorvaza.stardust_story.stubs.RpgStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * These tests enter the hall from the community home's portal button and check the UI text against
 * StandInServer's hall and rpg objects.
 */
@RunWith(AndroidJUnit4::class)
class MadokaHallTest {
    /**
     * appRule gives a rule bound to MainActivity, so compose.activity is the main screen that the
     * hall starts further activities from.
     */
    @get:Rule
    val compose = appRule()

    private val rpg = StandInServer.game.rpg
    private val hall = StandInServer.game.hall
    private val me = newUser("kyoko", "佐仓杏子")
    /**
     * Every test gets a level-1 hero at (5, 5) on the server, named after the user id, before any
     * screen opens. A test that needs no character has to remove it again.
     */
    private val hero = RpgStandIn.Hero(me.id, "杏子${me.id}", 1, 5, 5).also { rpg.heroes[me.id] = it }

    /**
     * This makes a new user with the given nickname and a level-2 server hero. The userId is what
     * listings, rooms and friend sets refer to.
     */
    private fun heroOf(nickname: String) = newUser("hall", nickname).let { u -> RpgStandIn.Hero(u.id, nickname, 2, 5, 5).also { rpg.heroes[u.id] = it } }

    // 传送门连上的游戏连接随测试关掉，下一个测试换用户重连
    @After
    fun close() {
        // The portal opens a game connection that outlives the screens, so it is closed here. The
        // wait that follows keeps the next user from meeting a stale socket.
        GameWebSocketManager.disconnect()
        compose.await { me.id !in rpg.socket.sockets }
    }

    // 登录后经小圆主页的神秘传送门进入大厅
    private fun openHall() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("魔法少女小圆")
        // Both the tab entry and the home title carry this text, and onLast taps the topmost one.
        compose.onAllNodesWithText("魔法少女小圆").onLast().performClick()
        compose.awaitText("✦ 神秘传送门")
        click("✦ 神秘传送门")
        compose.awaitText("枫华命途大厅")
    }

    // 点屏幕上最上层的那个文字
    private fun click(text: String) {
        compose.awaitText(text)
        // This waits first, because onLast fails when no node matches yet.
        compose.onAllNodesWithText(text).onLast().performClick()
    }

    // 在大厅的列表里滚动到该文字（等它载入）
    private fun scrollTo(text: String) = compose.await { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * This matches only the most recent toast that ShadowToast recorded.
     */
    private fun awaitToast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }

    /**
     * This polls until no node with the text remains, which is how the tests tell that a filter, a
     * page change or a close has taken effect.
     */
    private fun gone(text: String) = compose.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun homeFeedShowsMarketActivityAndGlobalDrops() {
        val seller = heroOf("巴麻美")
        // Ids are offset by me.id, so each test's rows differ from those left behind by earlier
        // tests on the shared server.
        hall.listings += GameHallStandIn.Listing(100 + me.id, seller.userId, 203, 1, 120, "2026-12-17 01:00")
        hall.feeds += GameHallStandIn.Feed("击败了魔女", "⚔️", "夏洛特倒下了", JSONArray().put(JSONObject().put("winner", "巴麻美").put("item", "悲叹之种").put("quantity", 2)), "刚刚")
        openHall()
        compose.awaitText("巴麻美 上架了 旧剑")
        // The drop line is matched as a substring because the feed line may carry more text around
        // it.
        compose.await { compose.onAllNodesWithText("🎁 巴麻美 获得 悲叹之种 ×2", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun heroPanelShowsStatsEquipmentAndSkills() {
        hero.items[203] = 1
        // Item 203 is both owned and equipped, so the panel lists it under equipment by its name.
        hero.equipped += 203
        openHall()
        compose.awaitText("杏子${me.id}  Lv.1")
        click("英雄")
        // The panel shows HP with spaces around the slash, unlike the game header's 250/500.
        compose.awaitText("250 / 500")
        compose.awaitText("55")
        compose.awaitText("旧剑")
        // The skill entry may sit below the fold, so the list is scrolled to it before the tap.
        scrollTo("魔法箭 Lv.1")
        click("魔法箭 Lv.1")
        compose.awaitText("威力 20 · 耗魔 10")
    }

    @Test
    fun backpackItemIsUsed() {
        hero.items[201] = 2
        openHall()
        click("🎒 背包")
        click("道具")
        click("回复药水")
        click("使用")
        awaitToast("使用成功")
        compose.awaitText("×1")
        // Using one potion from a stack of two leaves ×1 and raises HP from 250 to 350.
        assertEquals(350, hero.hp)
    }

    @Test
    fun marketPagesFiltersAndBuys() {
        // The listings are cleared so paging and filtering count only the six rows added here.
        hall.listings.clear()
        val seller = heroOf("美树沙耶香")
        // Five listings of item 202 plus one potion make six. The potion is on the first page and
        // missing from the second.
        repeat(5) { hall.listings += GameHallStandIn.Listing(200 + it, seller.userId, 202, 1, 50, "2026-12-17 0$it:00") }
        hall.listings += GameHallStandIn.Listing(210, seller.userId, 201, 2, 10, "2026-12-17 09:00")
        openHall()
        click("市集")
        compose.awaitText("回复药水")
        scrollTo("2")
        // The tap on page "2" must remove the potion before the category filter is tried.
        click("2")
        gone("回复药水")
        // The item category leaves only the potion and hides the 202 listings.
        click("道具")
        click("回复药水")
        gone("魔法石")
        click("购买")
        awaitToast("🎉 购买成功，物品已放入背包！")
        assertEquals(1, hero.items[201])
        assertEquals(90, hero.gold)
        // Buying one of the two potions at 10 gold leaves 90 gold and a quantity of 1 on listing
        // 210.
        assertEquals(1, hall.listings.single { it.id == 210 }.qty)
    }

    @Test
    fun buyingWithTooLittleGoldShowsTheServersMessage() {
        hall.listings.clear()
        // A price of 500 is more than the starting 100 gold, so the server refuses the buy and the
        // toast carries its message.
        hall.listings += GameHallStandIn.Listing(300 + me.id, heroOf("晓美焰").userId, 202, 1, 500, "2026-12-17 23:59")
        openHall()
        click("市集")
        click("魔法石")
        click("购买")
        awaitToast("金币不足")
        assertEquals(100, hero.gold)
    }

    @Test
    fun sellListShowsListingsAndSalesAndTakesDown() {
        hero.items[203] = 1
        hall.sales += GameHallStandIn.Sale(me.id, "巴麻美", "魔法石", 1, 100, 5, "2026-12-17 02:00")
        openHall()
        click("🎒 背包")
        click("旧剑")
        click("上架")
        // The two values are typed into the form's fields in order.
        compose.fill("80", "1")
        click("提交")
        awaitToast("🎉 物品已成功上架！")
        // Putting the item up for sale takes it out of the bag. Taking the listing down puts it
        // back, as the last assertion shows.
        assertEquals(0, hero.items[203])
        click("市集")
        click("📦 我的寄售")
        compose.awaitText("巴麻美 买下 魔法石 ×1")
        click("下架")
        click("⚠️ 确定")
        awaitToast("🎉 下架成功，物品已退回背包！")
        assertEquals(1, hero.items[203])
    }

    @Test
    fun guidesPageAndLike() {
        hall.guides.clear()
        // Six guides make two pages, so the view shows the page counter.
        repeat(6) { hall.guides += GameHallStandIn.Guide(400 + it, "巴麻美", "攻略$it", "内容$it", "2026-12-17") }
        openHall()
        click("攻略")
        scrollTo("1 / 2")
        // On page 1 the previous-page button leaves the counter at "1 / 2".
        click("‹ 上一页")
        compose.awaitText("1 / 2")
        click("下一页 ›")
        compose.awaitText("攻略0")
        // Next on the last page keeps the counter at "2 / 2".
        click("下一页 ›")
        compose.awaitText("2 / 2")
        // The only like button on page 2 belongs to the guide at index 0, so the server records
        // the like there.
        click("🤍 0")
        compose.awaitText("💖 1")
        assertTrue(me.id in hall.guides[0].likes)
    }

    @Test
    fun guideDetailCommentReply() {
        val guide = GameHallStandIn.Guide(500 + me.id, "巴麻美", "打魔女的诀窍", "先放大招", "2026-12-17").also { hall.guides += it }
        guide.comments += GameHallStandIn.Comment(600 + me.id, "美树沙耶香", "学到了", "", "2026-12-17 03:00")
        openHall()
        click("攻略")
        click("打魔女的诀窍")
        compose.awaitText("学到了")
        // Tapping the commenter's name makes the next comment a reply to that comment, not a new
        // top-level comment.
        click("美树沙耶香")
        compose.fill("同感")
        click("发送")
        awaitToast("评论发表成功！")
        compose.awaitText("杏子${me.id} 回复 美树沙耶香")
        // The reply is stored under the first comment's replies.
        assertEquals("同感", guide.comments[0].replies.single().content)
    }

    @Test
    fun publishGuide() {
        openHall()
        click("攻略")
        click("✍️ 发布攻略")
        compose.fill("新手入门${me.id}", "先去见泷原转转")
        click("提交")
        awaitToast("🎉 攻略发布成功！")
        assertTrue(hall.guides.any { it.title == "新手入门${me.id}" && it.author == hero.name })
    }

    @Test
    fun teamRoomsApplyAndCreate() {
        val leader = heroOf("鹿目圆")
        val room = GameHallStandIn.Room(700 + me.id, leader.userId, "一起打魔女${me.id}", "缺一个输出", "2026-12-17 04:00").also { hall.rooms += it }
        openHall()
        click("组队")
        compose.awaitText("一起打魔女${me.id}")
        // onLast picks the apply button nearest the top of the drawing order when several rooms
        // show one.
        compose.onAllNodesWithText("申请入队").onLast().performClick()
        awaitToast("申请已发送，等待队长审核")
        // An application is stored as a value in the room's applications map.
        assertTrue(me.id in room.applications.values)
        click("➕ 创建队伍")
        compose.fill("杏子的队伍${me.id}", "来")
        click("提交")
        awaitToast("队伍创建成功！")
        compose.awaitText("杏子的队伍${me.id}")
    }

    @Test
    fun myTeamLeaderAcceptsAnApplicant() {
        val applicant = heroOf("千岁由麻")
        val room = GameHallStandIn.Room(800 + me.id, me.id, "我的队", "", "2026-12-17 05:00").also { hall.rooms += it }
        // The application is keyed by its own id and points at the applicant's user id.
        room.applications[900 + me.id] = applicant.userId
        openHall()
        click("组队")
        click("🛡️ 我的队伍")
        compose.awaitText("千岁由麻")
        click("同意")
        awaitToast("已同意入队")
        compose.awaitText("队员")
        // Accepting the applicant appends them after the leader in members.
        assertEquals(listOf(me.id, applicant.userId), room.members)
    }

    @Test
    fun friendsList() {
        // The friend has no open game socket, so the list shows them as offline.
        hall.friends[me.id] = mutableSetOf(heroOf("神名绫乃").userId)
        openHall()
        click("👭 好友")
        compose.awaitText("神名绫乃 Lv.1")
        compose.awaitText("⚪ 离线")
    }

    @Test
    fun worldChatShowsHistoryAndRelaysMessages() {
        hall.chat += JSONObject().put("type", "chat_message").put("channel", "world").put("nickname", "丘比").put("text", "和我签订契约吧").put("time", "03:00")
        openHall()
        click("💬 世界")
        compose.awaitText("和我签订契约吧")
        // The send goes over the game socket, so the test waits for the server to register this
        // user before typing.
        compose.await { me.id in rpg.socket.sockets }
        compose.fill("大家好")
        click("发送")
        compose.awaitText("大家好")
        // The relayed message is stored with the sender's hero name as nickname.
        assertEquals(hero.name, hall.chat.last().optString("nickname"))
        // 关掉频道，停止收集推送
        compose.onAllNodesWithContentDescription("返回").onLast().performClick()
        // Leaving the channel closes the screen, which the test checks by its title disappearing.
        gone("💬 世界频道")
    }

    @Test
    fun recordsFilterByCategory() {
        openHall()
        click("📜 记录")
        compose.awaitText("初次契约")
        click("⚔️ 战斗")
        compose.awaitText("魔女猎人 ★★")
        gone("初次契约")
        click("📜 时间线")
        compose.awaitText("首次击败魔女，获得悲叹之种")
    }

    @Test
    fun startPlayingWithoutACharacterOpensCharacterCreation() {
        // Without a server hero, the start button opens character creation for a result and never
        // the game.
        rpg.heroes.remove(me.id)
        openHall()
        click("▶ 开始游戏")
        compose.await { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        assertEquals(MadokaCharacterActivity::class.java.name, shadowOf(compose.activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun startPlayingEntersTheGameAtTheServersPositionAmongThePlayersOnline() {
        // The other player is moved to x = 7 and connected before the hall opens, so it shows up
        // as online when the game loads.
        val online = gameSocketAs(heroOf("美树沙耶香").apply { x = 7 }.userId, mutableListOf())
        openHall()
        compose.await { me.id in rpg.socket.sockets }
        click("▶ 开始游戏")
        compose.await { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        // The intent the hall started for a result is launched by hand, because Robolectric does
        // not start it by itself.
        val game = ActivityScenario.launch<MadokaGameActivity>(shadowOf(compose.activity).nextStartedActivityForResult.intent)
        // The game places the hero at the server's position (5, 5), not at a default.
        compose.awaitText("📍 (5, 5)")
        compose.awaitText("美树沙耶香")
        compose.await { rpg.socket.received.any { it.optString("action") == "move" && it.optInt("user_id") == me.id } }
        // This scenario and socket are not tracked by close, so the test closes both itself.
        game.close()
        online.close(1000, "bye")
    }
}
