/*
 * CLANNAD dango (团子) through MainActivity against the stand-in: a character's posts by type filter,
 * paged; liking a post; posting with type, title, body and an image; making a dango in the kitchen;
 * feeding one from the bag; claiming a lit character's starlight (T1-T6).
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvaza.stardust_story.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ClDangoTest {
    /**
     * appRule() supplies the Compose rule that every helper drives, and its activity gives the
     * cache directory and content resolver used for the picked image.
     */
    @get:Rule
    val compose = appRule()

    /**
     * Tests seed and read server state through this object directly, so what addPost or a pop
     * change stores is what the app then loads.
     */
    private val dango = StandInServer.app.dango
    /**
     * me is the account that logs in; friend only authors seeded posts, so likes and new posts can
     * be checked against me.id alone.
     */
    private val me = newUser("sunohara", "阳平")
    private val friend = newUser("fuko", "风子")

    // 登录后经社区、CLANNAD 主页打开团子页，选一个角色
    private fun openDango(char: String) {
        compose.loginAs(me)
        compose.openTab("社区")
        compose.awaitText("CLANNAD")
        // Several nodes can carry the text CLANNAD; onLast takes the last one in the semantics
        // tree.
        compose.onAllNodesWithText("CLANNAD").onLast().performClick()
        compose.awaitText("🌸 CLANNAD")
        compose.onNodeWithText("团子").performClick()
        // Waiting for the name first keeps tap from failing before the character picker is
        // composed.
        compose.awaitText(char)
        tap(char)
    }

    /**
     * Clicks the last node with exactly this text and throws if none exists, so callers wait for
     * the text first.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    // 团子页列表里的节点（社区的帖子流叠在下面，也有这些帖子）
    private fun onPage(matcher: SemanticsMatcher) = compose.onAllNodes(matcher and hasAnyAncestor(hasScrollToNodeAction() and hasAnyDescendant(hasText("🍡 团子大家族"))))

    private fun shown(text: String) = compose.await { onPage(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Used after a filter tap to wait until the page has recomposed without the text.
     */
    private fun gone(text: String) = compose.await { onPage(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Character 4 gets eleven 团子影院 posts and one 图游记录 post, character 3 one post; the filter must
     * hide the 图游记录 post, 全部 must bring it back, and the character 3 post must never show here.
     */
    @Test
    fun charactersPostsByFilterPaged() {
        (1..11).forEach { dango.addPost(friend, 4, "团子影院", "海星第${it}帖", "风子的海星") }
        dango.addPost(friend, 4, "图游记录", "海边图游", "去了海边")
        dango.addPost(friend, 3, "团子影院", "琴美的小提琴", "演奏会")
        openDango("伊吹风子")
        shown("海边图游")
        tap("团子影院")
        gone("海边图游")
        shown("海星第11帖")
        tap("全部")
        shown("海边图游")
        assertEquals(0, onPage(hasText("琴美的小提琴")).fetchSemanticsNodes().size)
        // The last node with a vertical scroll range is taken as the dango page's list, the
        // community feed lying beneath it.
        val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()
        // performScrollToNode throws while 海星第1帖 is not yet loaded; runCatching turns that into
        // false so await keeps retrying.
        compose.await { runCatching { list.performScrollToNode(hasText("海星第1帖")) }.isSuccess }
    }

    @Test
    fun likeAPost() {
        val post = dango.addPost(friend, 3, "团子影院", "一起吃团子", "三色团子")
        openDango("一之濑琴美")
        // 团子页上的标题是单独一段文字（社区帖子流里它和作者、时间合在一个节点里）
        val title = hasText("一起吃团子") and SemanticsMatcher("单独的标题") { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.size == 1 }
        compose.await { compose.onAllNodes(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast().performScrollToNode(hasContentDescription("点赞"))
        // Picks the 点赞 button whose parent also holds that lone title, i.e. the one in this post's
        // row.
        compose.onAllNodes(hasContentDescription("点赞") and hasParent(hasAnyChild(title))).onFirst().performClick()
        compose.await { post.likes == setOf(me.id) }
    }

    @Test
    fun postWithTypeTitleBodyAndImage() {
        openDango("一之濑琴美")
        tap("✍️ 发帖")
        compose.awaitText("✍️ 给一之濑琴美发帖")
        tap("类型：团子影院 ▾")
        // Limiting the match to a popup keeps the click off any 图游记录 text behind the menu.
        compose.onNode(hasText("图游记录") and hasAnyAncestor(isPopup())).performClick()
        // Fields come in tree order: the first takes the title, the second the body.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("图书馆的午后")
        fields[1].performTextInput("和琴美一起看书")
        val image = File(compose.activity.cacheDir, "pick.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The URI's path is the file's absolute path under test.images, and reads of it return the
        // file's 2048 bytes.
        val uri = Uri.parse("content://test.images" + image.absolutePath)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
        compose.onNodeWithContentDescription("添加").performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric does not run the picker started by 添加, so the test answers that intent with
        // RESULT_OK and the URI as data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        tap("发布")
        compose.await {
            // postChars must tie the new post's id to character 3, and its type is stored as the
            // post's community.
            StandInServer.app.community.posts.any {
                it.title == "图书馆的午后" && it.content == "和琴美一起看书" && it.community == "图游记录" && it.author.id == me.id && it.images.size == 1 && dango.postChars[it.id] == 3
            }
        }
        shown("图书馆的午后")
    }

    @Test
    fun makeADango() {
        openDango("古河渚")
        compose.awaitText("今日免费 3 次 · 今日出炉 0 串")
        tap("🌿艾草粉")
        tap("⚫芝麻")
        tap("🍵抹茶")
        // One dango uses one free try: the counters move from 3 and 0 to 2 and 1.
        tap("制作团子")
        compose.awaitText("今日免费 2 次 · 今日出炉 1 串")
        // The recipe key lists the three ingredients in the order tapped here, with quantity 1.
        assertEquals(listOf("yomogi+sesame+matcha" to 1), dango.kitchen(me).bag.map { it.recipe to it.qty })
        assertEquals("抹茶芝麻团子出炉啦", ShadowToast.getTextOfLatestToast())
        compose.awaitText("×1 · 人气+4.0")
    }

    @Test
    fun feedADango() {
        dango.addDango(me, "mochi+azuki+sakura", 2.5)
        val fuko = dango.chars.first { it.id == 4 }
        // pop is read before feeding and must rise by exactly 2.5, the worth given to the seeded
        // dango.
        val before = fuko.pop
        openDango("伊吹风子")
        compose.awaitText("×1 · 人气+2.5")
        tap("投喂")
        // Feeding uses up the only dango, so the empty-bag prompt appears.
        compose.awaitText("背包空空的，先做一串吧")
        assertEquals(before + 2.5, fuko.pop, 0.0)
        assertEquals("伊吹风子吃得很开心，人气 +2.5", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun claimStarlight() {
        // Character 2's pop is raised to 100.0 before the page loads; the test then expects its
        // starlight shown as lit.
        dango.chars.first { it.id == 2 }.pop = 100.0
        openDango("藤林杏")
        tap("✨ 星光")
        compose.awaitText("星光已经点亮啦")
        tap("领取星光奖励")
        gone("星光已经点亮啦")
        // Only character 2 is recorded as claimed for me.
        assertEquals(setOf(2), dango.kitchen(me).claimed)
        assertEquals("领取成功，每样材料各得一份", ShadowToast.getTextOfLatestToast())
    }
}
