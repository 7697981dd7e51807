/*
 * Clubs (社团) through MainActivity against the stand-in (jobs H1-H15): my clubs in the Me tab, the
 * club square (search, join, create), the club home (shares, documents, welfare, members), sign-in,
 * lottery and energy, chat, share comments, and the management screen (applications, members,
 * settings, announcement, dissolving).
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.ClubsStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Tests seed club data straight into StandInServer.app.clubs, drive MainActivity through the
 * compose rule, and then check both the screen and that same club data. Only the create test
 * starts without a seeded club.
 */
@RunWith(AndroidJUnit4::class)
class ClubsTest {
    /**
     * The rule's activity supplies cacheDir, the content resolver and the context that later tests
     * pass to ApiClient.
     */
    @get:Rule
    val compose = appRule()

    /**
     * Assertions read the guilds, applications, roles, fragments, messages, shares and comments
     * that the app's requests change, so a test can check what was stored as well as what is
     * shown.
     */
    private val clubs = StandInServer.app.clubs
    /**
     * The UI always logs in as me. The user other owns or joins clubs so that lists can show clubs
     * and members that are not mine.
     */
    private val me = newUser("sakura", "小樱")
    private val other = newUser("tomoyo", "知世")

    /**
     * tap matches exact displayed text and fails when that text matches no node or several nodes.
     * Where a label repeats, tests use onAllNodesWithText with an index instead.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * toast waits until the newest toast carries the given text, so it can only tell two steps
     * apart when their messages differ.
     */
    private fun toast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }
    /**
     * field picks the i-th editable node in composition order, so the index depends on the whole
     * screen. In the create dialog the square's search box stays field(0), the name is field(1)
     * and the description is field(2).
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    // 滚动最上层（最后组合）的列表
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    /**
     * openMyClubs goes from login through the Me tab into the club list. The other open helpers
     * build on it, so screen tests all start from that route.
     */
    private fun openMyClubs() {
        compose.loginAs(me)
        compose.openTab("我的")
        compose.awaitText("我的社团")
        tap("我的社团")
    }

    private fun openSquare() {
        openMyClubs()
        compose.awaitText("社团广场")
        tap("社团广场")
    }

    /**
     * The welfare tab label only exists on a club home, so waiting for it shows the home has
     * loaded after tapping the club's name.
     */
    private fun openHome(name: String) {
        openMyClubs()
        compose.awaitText(name)
        tap(name)
        compose.awaitText("福利")
    }

    /**
     * openManage waits for the applications section, so the management screen is loaded before a
     * test acts on it.
     */
    private fun openManage(name: String) {
        openHome(name)
        tap("管理")
        compose.awaitText("入社申请")
    }

    /**
     * pick writes 512 bytes to cacheDir, registers them under a content URI with Robolectric's
     * resolver, and taps the label that starts the picker. It then answers that started activity
     * with RESULT_OK and the URI, so the app uploads exactly these bytes and tests can check the
     * stored size against 512.
     */
    private fun pick(label: String) {
        val file = File(compose.activity.cacheDir, "pick.jpg").apply { writeBytes(ByteArray(512) { it.toByte() }) }
        val uri = Uri.parse("content://test.images" + file.absolutePath)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        compose.onNodeWithText(label).performClick()
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun myClubsListOnlyMineAndOpensTheClubHome() {
        clubs.create(me, "星光社", "一起看星星")
        clubs.create(other, "月影社")
        openMyClubs()
        compose.awaitText("星光社")
        compose.onNodeWithText("月影社").assertDoesNotExist()
        tap("星光社")
        compose.awaitText("一起看星星")
    }

    @Test
    fun squareSearchesOnEachQueryChangeAndJumpsToAJoinedClub() {
        clubs.create(me, "流星社")
        clubs.create(other, "月影跑团", "夜跑爱好者")
        openSquare()
        field(0).performTextInput("夜跑")
        compose.awaitText("月影跑团")
        compose.onNodeWithText("已加入").assertDoesNotExist()
        // Replacing the query with my own club's name brings up the joined badge without any
        // search button, so the search runs on each text change. Tapping the badge opens that
        // club's home.
        field(0).performTextReplacement("流星社")
        compose.awaitText("已加入")
        tap("已加入")
        compose.awaitText("福利")
    }

    @Test
    fun applyingToJoinOnceThenAgainIsRefused() {
        val club = clubs.create(other, "樱花社")
        openSquare()
        field(0).performTextInput("樱花社")
        compose.awaitText("加入")
        tap("加入")
        tap("申请加入")
        toast("申请已提交，等待社长审核")
        // After the first request exactly one application exists for this club, and it is mine.
        // The repeated request is then refused with the already-applied toast.
        assertEquals(listOf(me.id), clubs.applications.filter { it.guildId == club.id }.map { it.userId })
        tap("加入")
        tap("申请加入")
        toast("已经提交过申请，请耐心等待")
    }

    @Test
    fun createButtonStaysDisabledWithoutANameThenCreatesAfterANetworkFailure() {
        openSquare()
        field(0).performTextInput("画画社")
        compose.awaitText("没有找到相关的社团哦~")
        compose.onNodeWithContentDescription("创建").performClick()
        compose.awaitText("创建新星团")
        field(2).performTextInput("一起画画")
        // A description alone leaves confirm disabled. Choosing an icon and then typing a name
        // enables it.
        compose.onNodeWithText("确认创建").assertIsNotEnabled()
        tap("🌸")
        field(1).performTextInput("画画社")
        // The first submit fails with the network toast. The dialog must keep its input, because
        // the same button is clicked again after StandInServer.start().
        serverUnreachable()
        compose.onNodeWithText("确认创建").assertIsEnabled().performClick()
        toast("网络异常")
        StandInServer.start()
        compose.onNodeWithText("确认创建").assertIsEnabled().performClick()
        toast("创建成功")
        compose.awaitText("已加入")
        // single also fails if the failed attempt left a club behind, so exactly one club with
        // this name exists. It must carry the chosen icon and me as owner.
        val club = clubs.guilds.single { it.name == "画画社" }
        assertEquals("🌸" to "owner", club.iconSymbol to club.roles[me.id])
    }

    @Test
    fun clubHomeShowsDocumentsWelfareAndMembers() {
        val club = clubs.create(me, "星光社")
        // roles maps a user id to a role string. Setting it directly makes other an admin without
        // an application, so the members tab shows both the admin and the owner labels.
        club.roles[other.id] = "admin"
        clubs.announcements += ClubsStandIn.Announcement(club.id, "周五晚上观星", "12-17 20:00")
        // fragments is keyed by user id, and the welfare tab shows this count as 3.
        clubs.fragments[me.id] = 3
        openHome("星光社")
        tap("文档")
        compose.awaitText("周五晚上观星")
        tap("福利")
        compose.awaitText("我的签到碎片：3")
        tap("成员")
        compose.awaitText("知世")
        compose.onNodeWithText("管理员").assertExists()
        compose.onNodeWithText("社长").assertExists()
    }

    @Test
    fun signingInEarnsAFragmentOncePerDay() {
        val club = clubs.create(me, "星光社")
        openHome("星光社")
        tap("福利")
        tap("每日签到")
        tap("立即签到")
        toast("签到成功，获得 1 枚签到碎片")
        compose.awaitText("今日已签到")
        // One sign-in gives me 1 fragment and the club 1 energy. The welfare tab then shows both
        // values after the dialog closes.
        assertEquals(1 to 1, clubs.fragments[me.id] to club.energy)
        tap("关闭")
        compose.awaitText("我的签到碎片：1")
        compose.awaitText("社团能量：1")
        // The UI only offers a sign-in once a day, so the repeat goes straight through ApiClient.
        // The reply reports success false with the already-signed message.
        val again = JSONObject(runBlocking { ApiClient.doGuildSign(compose.activity, club.id) })
        assertEquals(false to "今天已经签到过了", again.getBoolean("success") to again.getString("message"))
    }

    @Test
    fun lotteryAndEnergyExchangeSpendFragments() {
        val club = clubs.create(me, "星光社")
        clubs.fragments[me.id] = 2
        compose.loginAs(me)
        val ctx = compose.activity
        // Only the login uses the UI. Every later step calls ApiClient with the activity as
        // context and parses each JSON reply.
        runBlocking {
            assertEquals(2, JSONObject(ApiClient.getFragmentCount(ctx)).getJSONObject("data").getInt("count"))
            val pool = JSONObject(ApiClient.getLotteryPool(ctx)).getJSONObject("data").getJSONArray("items")
            val prize = JSONObject(ApiClient.doGuildLottery(ctx, club.id)).getJSONObject("data").getString("prize")
            // The prize must be one of the pool's items, and an item of that name must now belong
            // to me.
            assertTrue(prize in (0 until pool.length()).map { pool.getString(it) })
            assertTrue(StandInServer.app.me.items.any { it.owner == me.id && it.name == prize })
            // Order matters here. After one lottery and one exchange, the two seeded fragments
            // cover neither action, so the second exchange and the second lottery both answer with
            // the not-enough message.
            assertEquals(10, JSONObject(ApiClient.exchangeGuildEnergy(ctx, club.id)).getJSONObject("data").getInt("energy"))
            assertEquals("碎片不足", JSONObject(ApiClient.exchangeGuildEnergy(ctx, club.id)).getString("message"))
            assertEquals("碎片不足", JSONObject(ApiClient.doGuildLottery(ctx, club.id)).getString("message"))
        }
    }

    @Test
    fun chatShowsOthersMessagesAndSendsTextAndImage() {
        val club = clubs.create(me, "星光社")
        club.roles[other.id] = "member"
        clubs.messages += ClubsStandIn.Message(1000, club.id, other.id, "今晚有流星雨", "20:00")
        openHome("星光社")
        tap("聊天")
        compose.awaitText("今晚有流星雨")
        compose.onNode(hasSetTextAction()).performTextInput("一起去看吧")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.awaitText("一起去看吧")
        // These 256 bytes differ in size from pick's 512, so the stored file can be matched to
        // this upload.
        val file = File(compose.activity.cacheDir, "chat.jpg").apply { writeBytes(ByteArray(256) { 7 }) }
        val uri = Uri.parse("content://test.images" + file.absolutePath)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        compose.onNodeWithContentDescription("发图").performClick()
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Three messages are expected: the seeded one, the typed text and the image. The image
        // message's content is a URL whose last path segment keys StandInServer.app.files.
        compose.await { clubs.messages.count { it.guildId == club.id } == 3 }
        val url = clubs.messages.last { it.guildId == club.id }.content
        assertEquals(256, StandInServer.app.files[url.substringAfterLast('/')]!!.size)
    }

    @Test
    fun publishingAShareWithAnImage() {
        val club = clubs.create(me, "星光社")
        openHome("星光社")
        tap("发布分享")
        compose.awaitText("🖼️ 添加图片")
        pick("🖼️ 添加图片")
        compose.awaitText("🖼️ 已选择图片")
        compose.onNode(hasSetTextAction()).performTextInput("拍到了猎户座")
        tap("发布")
        toast("发布成功")
        compose.awaitText("拍到了猎户座")
        val share = clubs.shares.single { it.guildId == club.id }
        // The share's image URL names a stored file whose size must equal the 512 bytes that pick
        // supplied.
        assertEquals(512, StandInServer.app.files[share.image.substringAfterLast('/')]!!.size)
    }

    @Test
    fun shareCommentsAndRepliesWithSendDisabledWhileBlank() {
        val club = clubs.create(me, "星光社")
        club.roles[other.id] = "member"
        // The share starts with an empty image string, so its detail shows only text and the
        // empty-comment hint.
        val share = ClubsStandIn.Share(2000, club.id, other.id, "拍到了猎户座", "", "20:00")
        clubs.shares += share
        openHome("星光社")
        tap("拍到了猎户座")
        compose.awaitText("暂无评论")
        compose.onNodeWithContentDescription("发送").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Send stays disabled for both empty and whitespace-only input.
        compose.onNodeWithContentDescription("发送").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("好漂亮")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.awaitText("好漂亮")
        tap("回复")
        // The comment was written by me, so replying to it shows my nickname as the target.
        compose.awaitText("正在回复 @小樱...")
        compose.onNode(hasSetTextAction()).performTextInput("谢谢")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.awaitText("小樱：谢谢")
        val main = clubs.comments.first { it.content == "好漂亮" }
        // The reply is shown nested as name and text, and it is stored with rootId pointing at the
        // main comment.
        assertEquals(main.id, clubs.comments.single { it.content == "谢谢" }.rootId)
    }

    @Test
    fun applicationsAreApprovedOrRejected() {
        val club = clubs.create(me, "星光社")
        val third = newUser("rika", "利佳")
        // Ids start at 3000 plus the user id, which keeps the two applications distinct.
        for (u in listOf(other, third)) clubs.applications += ClubsStandIn.Application(3000 + u.id, club.id, u.id)
        openManage("星光社")
        compose.awaitText("利佳")
        compose.onAllNodesWithText("同意")[0].performClick()
        // Approving the first application must add other to roles and leave one approve button, so
        // the next tap on the remaining refuse button is unambiguous.
        compose.await { other.id in club.roles && compose.onAllNodesWithText("同意").fetchSemanticsNodes().size == 1 }
        tap("拒绝")
        compose.await { clubs.applications.none { it.guildId == club.id } }
        // Rejecting removes the application without adding a role.
        assertFalse(third.id in club.roles)
    }

    @Test
    fun ownerSetsAdminKicksAndTransfers() {
        val club = clubs.create(me, "星光社")
        val third = newUser("rika", "利佳")
        club.roles[other.id] = "member"
        club.roles[third.id] = "member"
        openManage("星光社")
        compose.awaitText("利佳")
        // The menu indexes follow member row order. Index 0 is other and index 1 is third until
        // third is kicked, after which index 0 is still other.
        compose.onAllNodesWithText("···")[0].performClick()
        tap("设为管理员")
        compose.await { club.roles[other.id] == "admin" }
        compose.onAllNodesWithText("···")[1].performClick()
        tap("踢出公会")
        compose.await { third.id !in club.roles }
        compose.onAllNodesWithText("···")[0].performClick()
        tap("转让会长")
        compose.await { club.roles[other.id] == "owner" }
        // Transferring makes other the owner and demotes me to member.
        assertEquals("member", club.roles[me.id])
    }

    @Test
    fun settingsSaveNameDescriptionAndIcon() {
        val club = clubs.create(me, "星光社", "旧简介")
        openManage("星光社")
        compose.awaitText("旧简介")
        // On this screen the name is field(0) and the description is field(1).
        field(0).performTextReplacement("银河社")
        field(1).performTextReplacement("新简介")
        tap("保存资料")
        toast("保存成功")
        assertEquals("银河社" to "新简介", club.name to club.description)
        pick("更换图标")
        toast("上传成功")
        // The icon upload reuses pick, so the file behind club.icon must hold 512 bytes.
        assertEquals(512, StandInServer.app.files[club.icon.substringAfterLast('/')]!!.size)
    }

    @Test
    fun publishingAnAnnouncementClearsTheInput() {
        val club = clubs.create(me, "星光社")
        openManage("星光社")
        scrollTo("发布公告")
        field(2).performTextInput("下周停课")
        // The label occurs twice after scrolling, and the second node is the button that is
        // clicked.
        compose.onAllNodesWithText("发布公告")[1].performClick()
        toast("发布成功")
        assertEquals(listOf("下周停课"), clubs.announcements.filter { it.guildId == club.id }.map { it.content })
        // The text vanishing from every node shows that the input was cleared after publishing.
        compose.await { compose.onAllNodesWithText("下周停课").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun ownerDissolvesTheClubAfterConfirming() {
        val club = clubs.create(me, "星光社")
        openManage("星光社")
        scrollTo("解散社团")
        tap("解散社团")
        tap("确认解散")
        toast("已解散")
        compose.await { club !in clubs.guilds }
        compose.awaitText("我的社团")
        // After dissolving, the club is gone from the data, the app is back on my club list, and
        // no management screen remains.
        compose.onNodeWithText("入社申请").assertDoesNotExist()
    }
}
