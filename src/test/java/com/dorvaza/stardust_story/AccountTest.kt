/*
 * Register and log in through MainActivity against the stand-in server (jobs A1, A2).
 */
package com.dorvaza.stardust_story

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
class AccountTest {
    @get:Rule
    val compose = appRule()

    @Test
    fun registerWithCommunityFromServerLandsInApp() {
        compose.onNodeWithText("没有账号？去注册").performClick()
        compose.awaitText("CLANNAD")
        compose.fill("reg_user", "pw123456", "reg@example.com", "小渚")
        compose.onNodeWithText("女").performClick()
        compose.onNodeWithText("CLANNAD").performScrollTo().performClick()
        compose.onNodeWithText("注册").performScrollTo().performClick()
        compose.await { compose.noTextFields() }
        assertEquals("注册成功，欢迎加入星尘物语！", ShadowToast.getTextOfLatestToast())
        val user = StandInServer.app.users.single { it.username == "reg_user" }
        assertEquals(listOf("clannad", "female", "小渚"), listOf(user.community, user.gender, user.nickname))
        assertTrue(ApiClient.getToken(compose.activity).isNotEmpty())
    }

    @Test
    fun rememberedLoginSkipsFormAndFillsItAfterLogout() {
        StandInServer.app.addUser("remember_me", "secret1")
        compose.fill("remember_me", "secret1")
        compose.onNodeWithText("登录").performClick()
        compose.await { compose.noTextFields() }
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast())

        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertTrue(compose.noTextFields())

        ApiClient.clearToken(compose.activity)
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("remember_me").assertExists()
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        StandInServer.app.addUser("wrong_pw", "right")
        compose.fill("wrong_pw", "wrong")
        compose.onNodeWithText("登录").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertEquals("", ApiClient.getToken(compose.activity))
    }
}
