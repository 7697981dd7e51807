/*
 * Notifications through MainActivity against the stand-in (jobs F1-F5): the centre opened from the
 * home bell, mark all read, tapping a notification, the poller service's system notifications and
 * tapping one of them.
 */
package com.dorvaza.stardust_story

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class NotificationsTest {
    @get:Rule
    val compose = appRule()

    private val notifications = StandInServer.app.notifications
    private val me = newUser("noti", "小圆")
    private val other = newUser("sender", "杏子")
    /**
     * Created when the test instance is built, so every test starts with this post owned by me.
     */
    private val post = StandInServer.app.home.post(me, "我的第一篇帖子", "你好", "")

    /**
     * Reads the posted system notifications through the shadow NotificationManager.
     */
    private fun systemNotifications() =
        shadowOf(compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun openCentre() {
        compose.loginAs(me)
        compose.onNodeWithContentDescription("通知").performClick()
        compose.awaitText("通知中心")
    }

    // 回到首页，从铃铛重开通知中心，点一条通知
    private fun tapFromBell(title: String) {
        compose.openTab("首页")
        compose.onNodeWithContentDescription("通知").performClick()
        compose.awaitText(title)
        compose.onNodeWithText(title).performClick()
    }

    @Test
    fun bellOpensTheCentreWithTheNotifications() {
        // A like and a follow each produce one notification, with titles built from the sender's
        // nickname 杏子.
        StandInServer.app.community.toggleLike(other, post)
        StandInServer.app.me.follow(other, me)
        openCentre()
        compose.awaitText("杏子 赞了你的帖子")
        compose.onNodeWithText("杏子 关注了你").assertExists()
        compose.onNodeWithText("我的第一篇帖子").assertExists()
    }

    @Test
    fun markAllReadClearsTheUnreadFlags() {
        StandInServer.app.community.toggleLike(other, post)
        openCentre()
        compose.awaitText("杏子 赞了你的帖子")
        compose.onNodeWithText("全部已读").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "已全部标记为已读" }
        // Every notification addressed to me must now be read, not just the ones on screen.
        assertTrue(notifications.notifications.filter { it.to == me.id }.all { it.read })
    }

    @Test
    fun tappingANotificationOpensItsTargetByKind() {
        StandInServer.app.community.toggleLike(other, post)
        // A reply carrying target 42 and the source clannad_memory. Tapping it is expected to set
        // jumpMemoryId to 42 and close the centre.
        notifications.notify(me, other, "reply", "杏子 在回忆里留言", "", 42, "clannad_memory")
        StandInServer.app.community.addComment(other, post.id, "写得真好")
        openCentre()
        compose.awaitText("杏子 赞了你的帖子")
        // A like notification opens the liked post's detail, showing its comment, in place of the
        // centre.
        compose.onNodeWithText("杏子 赞了你的帖子").performClick()
        compose.awaitText("写得真好")
        compose.onNodeWithText("帖子详情").assertExists()
        compose.onNodeWithText("通知中心").assertDoesNotExist()
        compose.onNodeWithContentDescription("返回").performClick()
        tapFromBell("杏子 在回忆里留言")
        compose.await { jumpMemoryId.intValue == 42 && compose.onAllNodesWithText("通知中心").fetchSemanticsNodes().isEmpty() }
        // 来源不明的作品回复按通知类型打开同人作品
        notifications.notify(me, other, "work_reply", "杏子 评论了你的作品", "", 7, "")
        tapFromBell("杏子 评论了你的作品")
        // With an empty source, a work_reply opens the bare FeedPost with id 7 paired with
        // madoka_doujin.
        assertEquals(FeedPost(7, "", "", 0, 0, "", "") to "madoka_doujin", jumpPost.value)
    }

    @Test
    fun blockedSenderAndMissingPostAreRefused() {
        StandInServer.app.community.toggleLike(other, post)
        StandInServer.app.me.follow(newUser("fan", "仁美"), me)
        // Me blocks 杏子, so that sender's like must be refused when tapped.
        StandInServer.app.me.blocks += me.id to other.id
        openCentre()
        compose.awaitText("杏子 赞了你的帖子")
        compose.onNodeWithText("杏子 赞了你的帖子").performClick()
        assertEquals("🚫 你已经拉黑了这个用户，无法查看其内容", ShadowToast.getTextOfLatestToast())
        // A follow notification has no post, so tapping it only shows a toast and leaves jumpPost
        // null.
        compose.onNodeWithText("仁美 关注了你").performClick()
        assertEquals("该通知没有关联帖子ID", ShadowToast.getTextOfLatestToast())
        assertEquals(null, jumpPost.value)
    }

    @Test
    fun pollerPostsTheLatestNotificationWhileTheSettingAllows() {
        compose.loginAs(me)
        StandInServer.app.community.toggleLike(other, post)
        ApiClient.saveNotificationSetting(compose.activity, false)
        // With notifications turned off, one full create, start and destroy run must post nothing
        // with this title.
        Robolectric.buildService(NotificationPollerService::class.java).create().startCommand(0, 1).destroy()
        compose.waitForIdle()
        assertTrue(systemNotifications().none { it.extras.getString("android.title") == "杏子 赞了你的帖子" })

        ApiClient.saveNotificationSetting(compose.activity, true)
        // This service is kept alive until the notification appears and is destroyed at the end.
        val service = Robolectric.buildService(NotificationPollerService::class.java).create().startCommand(0, 1)
        compose.await { systemNotifications().any { it.extras.getString("android.title") == "杏子 赞了你的帖子" } }
        val posted = systemNotifications().first { it.extras.getString("android.title") == "杏子 赞了你的帖子" }
        // The tap intent must carry the post id and the sender id as extras.
        val extras = shadowOf(posted.contentIntent).savedIntent
        assertEquals(listOf(post.id, other.id), listOf(extras.getIntExtra("post_id", 0), extras.getIntExtra("sender_id", 0)))
        service.destroy()
    }

    @Test
    fun tappingASystemNotificationOpensItsTarget() {
        compose.loginAs(me)
        // 两条没给通知 id 的通知各自打开自己的帖子
        compose.activity.sendSystemNotification("甲", "", 11)
        Thread.sleep(5)
        compose.activity.sendSystemNotification("乙", "", 12)
        // single requires exactly one system notification per title, each with its own post_id.
        assertEquals(listOf(11, 12), listOf("甲", "乙").map { title ->
            shadowOf(systemNotifications().single { it.extras.getString("android.title") == title }.contentIntent).savedIntent.getIntExtra("post_id", 0)
        })
        StandInServer.app.community.addComment(other, post.id, "写得真好")
        // Full arguments: the post, the posts kind, 77, and the sender id. The post has a comment
        // so its detail can be recognised once opened.
        compose.activity.sendSystemNotification("杏子 赞了你的帖子", "", post.id, "posts", 77, other.id)
        val tap = shadowOf(systemNotifications().single { it.extras.getString("android.title") == "杏子 赞了你的帖子" }.contentIntent).savedIntent
        val launch = compose.activity.intent
        // onNewIntent is protected, so reflection is used to deliver the tap intent as a relaunch
        // would.
        ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, tap))
        compose.activity.intent = launch // ActivityScenario 靠启动 Intent 找到它的 Activity
        compose.awaitText("写得真好")
        compose.onNodeWithText("帖子详情").assertExists()
        // Handling the tap must also remove that notification from the system tray.
        assertTrue(systemNotifications().none { it.extras.getString("android.title") == "杏子 赞了你的帖子" })
    }
}
