/*
 * Messages tab through MainActivity against the stand-in (jobs E1-E3): conversation list, chat with
 * text, emoji and images, and the unread count.
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MessagesTest {
    @get:Rule
    val compose = appRule()

    private val messages = StandInServer.app.messages
    private val me = newUser("alice", "爱丽丝")
    private val friend = newUser("bob", "鲍勃")

    /**
     * Message contents sent by me, in send order, read straight from the server.
     */
    private fun sentByMe() = messages.messages.filter { it.from == me.id }.map { it.content }

    // 登录并打开与 friend 的对话
    private fun openChat() {
        // The friend's message creates the conversation, so it appears in the list to open.
        messages.send(friend, me.id, "你好呀")
        openMessages()
        compose.awaitText("鲍勃")
        compose.onNodeWithText("鲍勃").performClick()
        compose.awaitText("你好呀")
    }

    private fun openMessages() {
        compose.loginAs(me)
        compose.onNodeWithText("消息").performClick()
    }

    /**
     * onNode fails unless exactly one editable field exists on the chat screen.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Answers the image picker with a content URI whose stream reads the given file. This relies
     * on the test.images provider being registered first.
     */
    private fun pickImage(file: File) {
        val uri = Uri.parse("content://test.images" + file.absolutePath)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        compose.onNodeWithContentDescription("发图").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult.intent
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun conversationListShowsLastMessageAndUnreadCount() {
        messages.send(friend, me.id, "在吗")
        messages.send(friend, me.id, "一起看番吧")
        openMessages()
        compose.awaitText("鲍勃")
        compose.onNodeWithText("一起看番吧").assertExists()
        // The 2 counts the friend's two unread messages; the preview shows the later one.
        compose.onNodeWithText("2").assertExists()
    }

    @Test
    fun chatSendsTextAndEmojiButNotBlankText() {
        openChat()
        type("   ")
        compose.onNodeWithContentDescription("发送").performClick()
        // Lets the UI settle, so a send of blank text would already have reached the server before
        // the empty check.
        compose.waitForIdle()
        assertEquals(emptyList<String>(), sentByMe())

        compose.onNodeWithText("😀").performClick()
        compose.awaitText("默认")
        // Matches clickable cells inside an index-scrollable container that carry no Text. This
        // picks the emoji cells and skips text labels such as the 默认 tab.
        val emojiCell = hasClickAction() and hasParent(hasScrollToIndexAction()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        compose.onAllNodes(emojiCell)[0].performClick()
        compose.onNodeWithContentDescription("发送").performClick()
        compose.await { sentByMe().isNotEmpty() }
        // The three typed spaces are still in the field, and the emoji's code is appended after
        // them. So whitespace alone is refused, but the text is sent once the emoji is added, and
        // the field then clears.
        assertEquals(listOf("   [heart]"), sentByMe())
        compose.await { compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty() }
    }

    @Test
    fun pickedImageIsSentUnlessOverFiveMegabytes() {
        Robolectric.setupContentProvider(TestImageProvider::class.java, "test.images")
        openChat()
        // 5 × 1024 × 1024 + 1 = 5242881 bytes, one byte over the limit. The refusal toast is
        // checked right away, before any upload.
        val big = File(compose.activity.cacheDir, "big.jpg").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) }
        pickImage(big)
        assertEquals("图片不能超过 5MB 哦", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), sentByMe())

        val small = File(compose.activity.cacheDir, "small.jpg").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        pickImage(small)
        compose.await { sentByMe().isNotEmpty() }
        val url = sentByMe().single()
        assertTrue(url.startsWith("http"))
        // The message content is the uploaded file's URL. Its last segment is the server key,
        // whose bytes must be the 1024 that were picked.
        assertEquals(1024, StandInServer.app.files[url.substringAfterLast('/')]!!.size)
    }

    @Test
    fun unreadMessageCountComesFromServer() {
        messages.send(friend, me.id, "未读一")
        messages.send(friend, me.id, "未读二")
        openMessages()
        // Calls the API directly. The reply JSON nests the count under data.count.
        val reply = runBlocking { ApiClient.getUnreadMessageCount(compose.activity) }
        assertEquals(2, JSONObject(reply).getJSONObject("data").getInt("count"))
    }
}
