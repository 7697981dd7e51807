/*
 * Me tab through MainActivity against the stand-in (jobs G1-G3, G14-G18): profile and stats, edit
 * profile, background, community transfer, password, email, account deletion and the update check.
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.MeStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MeTest {
    @get:Rule
    val compose = appRule()

    private val app = StandInServer.app
    private val me = newUser("mei", "小美")
    /**
     * A getter, so each read fetches the current profile from the server after the UI has changed
     * it.
     */
    private val profile get() = app.me.profile(me)

    // 登录并打开“我的”
    private fun openMe() {
        compose.loginAs(me)
        compose.onNodeWithText("我的").performClick()
        compose.awaitText("小美")
        compose.onNodeWithText("检查更新").performScrollTo()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The security screen loads its rows first, so the test waits for the row text before tapping
     * it.
     */
    private fun openSecurity(row: String) {
        openMe()
        tap("账号与安全")
        compose.awaitText(row)
        tap(row)
    }

    /**
     * Toasts appear only after an async server reply, so the check polls instead of reading the
     * latest toast at once.
     */
    private fun toastIs(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun profileShowsNicknameCommunityAndStats() {
        val fan = newUser("fan")
        // newUser("fan") is called twice, giving two distinct followers. Me follows only the
        // first, so the stats expect 1 following and 2 followers.
        app.me.follows += listOf(fan.id to me.id, newUser("fan").id to me.id, me.id to fan.id)
        profile.signature = "今天也要元气满满"
        openMe()
        compose.awaitText("魔法少女小圆")
        listOf("今天也要元气满满", "1", "2", "100").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun editProfileRefusesBlankNicknameThenSavesNameSignatureAndAvatar() {
        // Registers the test.images authority, so the content URIs built below resolve in
        // Robolectric.
        Robolectric.setupContentProvider(TestImageProvider::class.java, "test.images")
        openMe()
        tap("编辑资料")
        compose.awaitText("点击更换头像")
        // fields[0] is the nickname and fields[1] the signature, going by their order on screen.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextClearance()
        tap("保存")
        toastIs("昵称不能为空哦")

        // A 2048-byte patterned file, so the byte-for-byte comparison after upload can catch a
        // truncated or altered copy.
        val image = File(compose.activity.cacheDir, "face.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val uri = Uri.parse("content://test.images" + image.absolutePath)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
        // Tapping the camera button starts a picker for result. The shadow activity answers it
        // with the registered URI, as if an image had been chosen.
        tap("📷")
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The nickname field was cleared earlier, so this input leaves exactly 美美.
        fields[0].performTextInput("美美")
        fields[1].performTextInput("新签名")
        tap("保存")
        compose.awaitText("美美")
        assertEquals(listOf("美美", "新签名", 80.0), listOf(me.nickname, profile.signature, profile.purification))
        // The last path segment of the avatar URL is the key under which the server stored the
        // uploaded bytes.
        assertArrayEquals(image.readBytes(), app.files[profile.avatar.substringAfterLast('/')])
    }

    @Test
    fun profileBackgroundPresetAndOwnImage() {
        openMe()
        val file = File(compose.activity.cacheDir, "bg.png").apply { writeBytes(ByteArray(512) { 7 }) }
        // The preset id is stored as-is. The custom image is then stored under a file name taken
        // from the end of the profileBg URL.
        runBlocking { ApiClient.updateProfileBg(compose.activity, "starry_night") }
        assertEquals("starry_night", profile.profileBg)
        runBlocking { ApiClient.uploadCustomProfileBg(compose.activity, file) }
        assertArrayEquals(file.readBytes(), app.files[profile.profileBg.substringAfterLast('/')])
        // The top-level uploadCustomProfileBg takes its arguments in the other order and must
        // leave a .jpg-named file stored on the server.
        runBlocking { uploadCustomProfileBg(file, compose.activity) }
        assertTrue(profile.profileBg.endsWith(".jpg") && app.files.containsKey(profile.profileBg.substringAfterLast('/')))
    }

    @Test
    fun communityTransferThenCooldownRefuses() {
        openMe()
        tap("更换社区")
        compose.awaitText("CLANNAD")
        tap("CLANNAD")
        tap("确认传送")
        // The 社区 shown as CLANNAD is stored as the id clannad on the user.
        compose.await { me.community == "clannad" }
        toastIs("已传送至「CLANNAD」")

        tap("更换社区")
        compose.awaitText("星之梦")
        tap("星之梦")
        tap("确认传送")
        // The second transfer comes right after the first, so it is refused with 30 days of
        // cooldown left and the community stays clannad.
        compose.awaitText("传送冷却中，还需 30 天")
        assertEquals("clannad", me.community)
    }

    @Test
    fun transferItemIsPickedDuringCooldownAndUsedUp() {
        // 10 days ago falls inside the cooldown, so only the transfer item lets this transfer go
        // ahead.
        profile.lastTransfer = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L
        app.me.giveItem(me, MeStandIn.TRANSFER_ITEM)
        openMe()
        tap("更换社区")
        compose.awaitText("使用「星门传送券」")
        tap("星之梦")
        tap("确认传送")
        compose.await { me.community == "planetaria" }
        // Me owned only the transfer item, so owning nothing afterward shows the item was used up.
        assertTrue(app.me.items.none { it.owner == me.id })
    }

    @Test
    fun changePassword() {
        openSecurity("修改密码")
        // pw123456 is the password newUser gives, as the later check on me.password shows. The
        // three fields are current, new and confirm.
        compose.fill("pw123456", "newpass1", "newpass1")
        tap("确认修改")
        toastIs("密码修改成功")
        assertEquals("newpass1", me.password)
    }

    @Test
    fun changePasswordRefusesDifferingNewPasswordsAndWrongOldOne() {
        openSecurity("修改密码")
        compose.fill("pw123456", "newpass1", "newpass2")
        tap("确认修改")
        compose.awaitText("两次输入的新密码不一致")
        // Appending x makes the current password wrong. The next two lines make the confirm field
        // match the new password, so the only error left is the old password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("x")
        compose.onAllNodes(hasSetTextAction())[2].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("newpass1")
        tap("确认修改")
        compose.awaitText("当前密码错误")
        assertEquals("pw123456", me.password)
    }

    @Test
    fun changeEmailRefusesBlankThenSaves() {
        openSecurity("修改邮箱")
        tap("确认修改")
        compose.awaitText("邮箱不能为空")
        compose.fill("mei@example.com")
        tap("确认修改")
        toastIs("邮箱修改成功")
        assertEquals("mei@example.com", me.email)
    }

    @Test
    fun deleteAccountNeedsPasswordThenReturnsToLogin() {
        openSecurity("注销账号")
        tap("确认注销")
        compose.awaitText("请输入密码")
        compose.fill("pw123456")
        tap("确认注销")
        compose.awaitText("欢迎回来")
        assertTrue(me !in app.users)
        // Deleting the account also clears the stored token to an empty string.
        assertEquals("", ApiClient.getToken(compose.activity))
    }

    @Test
    fun updateCheckSaysCurrentOrDownloadsAndInstalls() {
        // The server reports 1.0.0, which the app treats as already current.
        app.me.appVersion = "1.0.0"
        openMe()
        tap("检查更新")
        toastIs("当前已是最新版本 v1.0.0")

        app.me.appVersion = "1.2.0"
        tap("检查更新")
        compose.awaitText("🚀 发现新版本 v1.2.0")
        tap("立即更新")
        val activity = shadowOf(compose.activity)
        var install: Intent? = null
        compose.await {
            // nextStartedActivity returns null once no started activities are left, which ends the
            // sequence. The download is asynchronous, so the drain repeats inside await until the
            // ACTION_VIEW install intent shows up.
            generateSequence { activity.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.let { install = it }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK saved in cacheDir must match the server's bytes exactly.
        assertArrayEquals(app.me.apk, File(compose.activity.cacheDir, "stardust_update.apk").readBytes())
    }
}
