/*
 * The start (README): MainActivity under Robolectric against the stand-in server. Shows the login
 * form, logs in as the demo user (home tab), opens the messages tab and a chat, and for each screen
 * saves a PNG under target/screens and prints the texts it shows. Run with: mvn -B test -Dtest=AppLauncher
 */
package com.dorvaza.stardust_story

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = appRule()

    init {
        val demo = StandInServer.app.addUser("demo", "demo123", "星尘旅人")
        val friend = StandInServer.app.addUser("hoshino", "hoshino123", "星野")
        StandInServer.app.messages.send(friend, demo.id, "晚上一起看流星雨吗？")
        StandInServer.app.community.addPost(friend, "今晚的流星雨", "十点以后在天文台集合，记得带毯子~", topic = "观星")
        StandInServer.app.novels.addNovel("星尘旅人手记", "星野", "奇幻", listOf("启程" to "那一夜，流星划过天际。"))
        StandInServer.app.home.announce("site", "星尘物语新版上线", "首页新增每日推荐与话题。")
    }

    @Test
    fun start() {
        show("login")
        compose.fill("demo", "demo123")
        compose.onNodeWithText("登录").performClick()
        compose.await { compose.noTextFields() }
        compose.awaitText("星野")
        show("home")
        compose.onNodeWithText("消息").performClick()
        compose.awaitText("晚上一起看流星雨吗？")
        compose.onNodeWithText("星野").performClick()
        compose.awaitText("晚上一起看流星雨吗？")
        show("chat")
    }

    // 保存当前窗口截图并打印屏幕上的文字
    private fun show(name: String) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
            node.children.forEach { collect(it) }
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("=== screen '$name' (${file.path}) ===\n" + texts.joinToString("\n"))
    }
}
