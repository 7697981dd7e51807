/*
 * Community tab through MainActivity against the stand-in (jobs D1-D5): the feed by community and
 * topic with paging, like, favourite and share, the post detail with comments, replies and the
 * sub-thread, a dynamic post with a topic and an image (refused when empty), and the entry row.
 */
package com.dorvaza.stardust_story

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Tests add posts and comments through StandInServer.app.community, log in as me, and check the
 * feed as well as that community's posts and comments afterwards.
 */
@RunWith(AndroidJUnit4::class)
class CommunityTest {
    @get:Rule
    val compose = appRule()

    private val community = StandInServer.app.community
    private val me = newUser("chiaki", "千秋")
    private val friend = newUser("madoka", "小圆")

    /**
     * gone is used inside await to wait until a refiltered list no longer shows a text.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    // 登录后打开社区页，等到帖子出现
    private fun openFeed(title: String) {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText(title)
    }

    @Test
    fun feedFiltersByCommunityAndTopic() {
        community.addPost(friend, "全力全开", "今天的训练", community = "nanoha", topic = "训练")
        community.addPost(friend, "星光破灭", "最强的魔法", community = "nanoha", topic = "魔法")
        community.addPost(friend, "见泷原的早晨", "今天也很平静", community = "madoka", topic = "日常")
        openFeed("见泷原的早晨")
        // More than one node carries this community label, so the first is clicked. The other
        // community's post must then disappear.
        compose.onAllNodesWithText("魔法少女奈叶")[0].performClick()
        compose.await { gone("见泷原的早晨") }
        // 话题筛选条和帖子卡片上各有一个
        compose.await { compose.onAllNodesWithText("#魔法").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("#魔法")[0].performClick()
        // The topic filter leaves the magic post and hides the training post from the same
        // community.
        compose.await { gone("全力全开") }
        compose.onNodeWithText("星光破灭").assertExists()
    }

    @Test
    fun feedLoadsNextPageOnScrollUntilTheEnd() {
        (1..12).forEach { community.addPost(friend, "第${it}帖", "内容$it") }
        openFeed("第12帖")
        val feed = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Scrolling is retried inside await because the target may only appear after another page
        // loads. The end marker shows once no further page remains.
        compose.await { runCatching { feed.performScrollToNode(hasText("第1帖")) }.isSuccess }
        compose.await { runCatching { feed.performScrollToNode(hasText("没有更多帖子了")) }.isSuccess }
    }

    @Test
    fun likeFavouriteAndShareAPost() {
        val post = community.addPost(friend, "魔法少女的日常", "今天去吃蛋糕")
        repeat(7) { community.toggleLike(newUser("fan"), post) }
        openFeed("魔法少女的日常")
        // 最新的帖子在最上面；再点一次取消，赞数回落
        val heart = { compose.onAllNodesWithContentDescription("点赞")[0] }
        heart().performClick()
        compose.await { runCatching { heart().assert(hasText("8")) }.isSuccess }
        compose.await { me.id in post.likes }
        heart().performClick()
        compose.await { runCatching { heart().assert(hasText("7")) }.isSuccess }
        compose.await { me.id !in post.likes }
        compose.onAllNodesWithText("收藏")[0].performClick()
        compose.awaitText("已藏")
        // Favouriting switches the label and leaves exactly me in favorites.
        compose.await { post.favorites == setOf(me.id) }

        compose.onAllNodesWithText("分享")[0].performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share button starts a chooser wrapping a text intent whose text contains the title
        // in book-title marks.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("《魔法少女的日常》"))
    }

    @Test
    fun postDetailShowsCommentsAndSendsACommentAndAReply() {
        val post = community.addPost(friend, "推荐一部番", "大家最近在看什么？")
        val first = community.addComment(friend, post.id, "魔圆必看")
        openFeed("推荐一部番")
        compose.onNodeWithText("推荐一部番").performClick()
        compose.awaitText("魔圆必看")

        compose.onNode(hasSetTextAction()).performTextInput("CLANNAD 也不错")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.awaitText("CLANNAD 也不错")
        // The latest toast is read right after the comment appears, so the success toast must
        // already have been shown by then.
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast())

        compose.onAllNodesWithText("回复")[0].performClick()
        compose.awaitText("回复 @小圆")
        compose.onNode(hasSetTextAction()).performTextInput("同意")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.awaitText("查看 1 条回复 >")
        val mine = community.comments.filter { it.author == me }.map { it.content to it.rootId }
        // A top-level comment has rootId 0, and the reply to the first comment carries that
        // comment's id.
        assertEquals(listOf("CLANNAD 也不错" to 0, "同意" to first.id), mine)
        assertEquals("posts", community.comments.last().sourceType)
    }

    @Test
    fun subThreadPagesRepliesAndSendsAReplyWithEmoji() {
        val post = community.addPost(friend, "今天的晚霞", "好美")
        val main = community.addComment(friend, post.id, "拍得真好")
        (1..12).forEach { community.addComment(friend, post.id, "楼中楼$it", main.id) }
        openFeed("今天的晚霞")
        compose.onNodeWithText("今天的晚霞").performClick()
        compose.awaitText("查看 12 条回复 >")
        compose.onNodeWithText("查看 12 条回复 >").performClick()
        compose.awaitText("楼中楼1")
        // The last scrollable node is the thread list, because it is composed over the detail
        // list.
        val thread = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()
        compose.await { runCatching { thread.performScrollToNode(hasText("楼中楼12")) }.isSuccess }

        compose.onAllNodesWithText("回复").onLast().performClick()
        compose.awaitText("回复 @小圆")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("好耶")
        compose.onAllNodesWithText("😀").onLast().performClick()
        compose.awaitText("默认")
        // The matcher picks clickable nodes without text inside an index-scrollable parent, which
        // are the emoji cells. Clicking the first appends its code to the input.
        val emojiCell = hasClickAction() and hasParent(hasScrollToIndexAction()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        compose.onAllNodes(emojiCell)[0].performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().assert(hasText("好耶[heart]"))
        compose.onAllNodesWithContentDescription("发送").onLast().performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "回复成功" }
        val reply = community.comments.last()
        // The reply stores me as author, the emoji code in its text, the main comment as root and
        // the replied-to nickname.
        assertEquals(listOf(me, "好耶[heart]", main.id, "小圆"), listOf(reply.author, reply.content, reply.rootId, reply.replyTo))
    }

    @Test
    fun entryWithoutAHomeShowsTheBuildingScene() {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("百变小樱魔术卡")
        // The label appears more than once, so the last node is clicked. Back must then close the
        // building scene.
        compose.onAllNodesWithText("百变小樱魔术卡").onLast().performClick()
        compose.awaitText("正在努力建设中")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.await { gone("正在努力建设中") }
    }

    @Test
    fun dynamicPostNeedsTextOrAnImageAndIsPublishedUnderItsTopic() {
        community.addPost(friend, "早安", "新的一天")
        openFeed("早安")
        compose.onNodeWithText("✏️ 发布").performClick()
        compose.onNodeWithText("动态").performClick()
        compose.onNodeWithText("发布动态").performClick()
        // With no text and no image, publishing is refused with a toast and the editor stays open.
        assertEquals("写点什么或加张图吧", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("追番感想").performClick()
        // The second editable field takes the body text.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("第三集好哭")
        compose.onNodeWithText("🖼 添加图片 (0/9)").performClick()
        compose.returnPickedImage(File(compose.activity.cacheDir, "d.jpg").apply { writeBytes(ByteArray(100)) })
        compose.onNodeWithText("发布动态").performClick()
        compose.awaitText("第三集好哭")
        val post = community.posts.last()
        assertEquals(listOf("千秋", "追番感想", "第三集好哭"), listOf(post.author.nickname, post.topic, post.content))
        // The stored post keeps my nickname, the chosen topic, the body and exactly one image.
        assertEquals(1, post.images.size)
    }
}
