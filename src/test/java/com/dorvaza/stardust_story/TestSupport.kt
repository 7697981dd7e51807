/*
 * Shared test helpers: MainActivity under compose ui-test with the stand-in server running, effects on
 * the main thread as in the app, and waits that also run what the main looper has queued.
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dorvaza.stardust_story.stubs.AppApiStandIn
import com.dorvaza.stardust_story.stubs.StandInServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The effect context Dispatchers.Main runs LaunchedEffect work on the main thread, as in the app.
 * The waits below rely on that work being queued on the main looper.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    StandInServer.start()
    jumpPost.value = null // 上一个测试打开的帖子不带进下一个
    return createAndroidComposeRule<MainActivity>(Dispatchers.Main)
}

// 替身服务器暂时连不上：之后的请求指向本机一个没人监听的端口，StandInServer.start() 再指回替身
fun serverUnreachable() = System.setProperty("stardust.server", "http://127.0.0.1:1")

/**
 * Every poll first runs all work queued on Robolectric's main looper and then checks the
 * condition. Without the idle call, replies posted to the main thread would never run during the
 * wait. It gives up after 15 seconds.
 */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/**
 * Matches whole text and succeeds as soon as at least one node shows it.
 */
fun ComposeTestRule.awaitText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

// 依次填写屏幕上的输入框
fun ComposeTestRule.fill(vararg values: String) {
    // Fields come in semantics tree order. Value i goes into field i. Extra fields are left as
    // they are, and more values than fields fails on the index.
    val fields = onAllNodes(hasSetTextAction())
    values.forEachIndexed { i, v -> fields[i].performTextInput(v) }
}

/**
 * loginAs uses an empty field list as the sign that the login form has gone.
 */
fun ComposeTestRule.noTextFields() = onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()

/**
 * A process-wide counter that is never reset, so every user created in one run has a distinct
 * username.
 */
private var userCount = 0

// 在替身服务器上新建一个用户（用户名唯一）
fun newUser(prefix: String, nickname: String = prefix) =
    StandInServer.app.addUser("${prefix}_${++userCount}", "pw123456", nickname)

// 在登录页以该用户登录（记住我默认勾选），等到进入主界面
fun ComposeTestRule.loginAs(user: AppApiStandIn.User) {
    // The first field is the username and the second the password.
    fill(user.username, user.password)
    onNodeWithText("登录").performClick()
    // The wait ends once the screen has no text fields left, which assumes the main screen shows
    // none.
    await { noTextFields() }
}

// 点底部标签栏的某个标签
fun ComposeTestRule.openTab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

// 在纵向列表中滚动到含该文字的项
fun ComposeTestRule.scrollListTo(text: String) =
    onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text))

// 点过选图按钮后，替身相册（TestImageProvider）把这个文件作为选中的图片返回
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.returnPickedImage(file: File) {
    // The absolute path becomes the URI path, which is the path TestImageProvider opens.
    val uri = Uri.parse("content://test.images" + file.absolutePath)
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    val shadow = shadowOf(activity)
    // Answers the last activity started for a result with RESULT_OK and the URI. The app must
    // already have launched its picker, or nextStartedActivityForResult has nothing to give.
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

// 大厅进入游戏前的游戏登录：用 app 会话换游戏会话
fun gameSignIn(user: AppApiStandIn.User) {
    StandInServer.start()
    val token = "game_token_${user.id}"
    StandInServer.app.sessions[token] = user
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    MadokaGameApiClient.init(context)
    // Blocks the test thread until the game client has traded the token.
    runBlocking { MadokaGameApiClient.loginWithToken(context, token) }
}

// 以某个用户的身份直接连上游戏 WebSocket（另一位在线玩家），推送收进 got
fun gameSocketAs(userId: Int, got: MutableList<JSONObject>): WebSocket =
    OkHttpClient().newWebSocket(Request.Builder().url(System.getProperty("stardust.server")!!.replaceFirst("http", "ws")).build(), object : WebSocketListener() {
        // The first frame sent after connecting authenticates as userId.
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            webSocket.send(JSONObject().put("type", "auth").put("user_id", userId).toString())
        }
        // Runs on OkHttp's reader thread. Each pushed text frame is parsed and appended to got.
        override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
    })
