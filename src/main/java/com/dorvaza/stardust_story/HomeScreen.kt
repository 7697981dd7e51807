/*
 * The home tab: the header whose bell opens the notification centre, the site and community announcement bars
 * and the announcement centre, recommended users, hot-topic chips, today's recommended novels and
 * the home feed. One home_data request fills the lists; the announcement bars and the unread dot
 * come from their own requests. A tapped feed post opens its detail; a tapped novel goes to the
 * library tab through onOpenNovel; a hot topic opens its post's detail through randomJumpPost.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all screen state in remember. Child items receive the state holders and write to them, and
 * the dialogs and detail screens at the end read those same holders.
 */
@Composable
fun HomeScreen(onOpenNovel: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nickname = remember { mutableStateOf("") }
    val avatarStr = remember { mutableStateOf("") }
    val hasUnreadNoti = remember { mutableStateOf(false) }
    val showNotifications = remember { mutableStateOf(false) }
    val siteAnn = remember { mutableStateOf<Announcement?>(null) }
    val commAnn = remember { mutableStateOf<Announcement?>(null) }
    val selectedAnn = remember { mutableStateOf<Announcement?>(null) }
    val showAnnCenter = remember { mutableStateOf(false) }
    val recommends = remember { mutableStateOf<List<RecommendUser>>(emptyList()) }
    val topics = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val dailyRecommends = remember { mutableStateOf<List<RecommendBook>>(emptyList()) }
    val feeds = remember { mutableStateOf<List<FeedPost>>(emptyList()) }
    // 跳转状态：由帖子详情、小说详情页读取
    val selectedPostId = remember { mutableStateOf<Int?>(null) }
    // Pair of post id and source type, set from a hot-topic chip. While it is non-null, a
    // PostDetailScreen is shown.
    val randomJumpPost = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // 0 means no novel is waiting to be opened.
    val jumpNovelId = remember { mutableIntStateOf(0) }

    // getJSONObject throws if an element is not an object. The catch below turns that into the
    // load-failed toast.
    fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    // Keyed on Unit, so it runs once each time HomeScreen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // One try covers every request in order. If "hot_topics" were missing, recommends would
        // already be set, but topics, novels, feeds, announcements and the unread dot would keep
        // their defaults.
        try {
            val data = JSONObject(ApiClient.get(context, "home_data")).getJSONObject("data")
            val user = data.getJSONObject("user")
            nickname.value = user.optString("nickname")
            avatarStr.value = user.optString("avatar")
            // Both an empty avatar and the text "null" become a null avatar. id and nickname are
            // required, so a missing one fails the whole load.
            recommends.value = objects(data.getJSONArray("recommends")).map {
                RecommendUser(it.getInt("id"), it.getString("nickname"), it.optString("avatar").takeUnless { a -> a.isEmpty() || a == "null" })
            }
            topics.value = objects(data.getJSONArray("hot_topics"))
            dailyRecommends.value = objects(data.getJSONArray("daily_recommends")).map {
                // An empty cover_path becomes null, so items without a cover image pass null
                // rather than "".
                RecommendBook(
                    it.getInt("id"), it.optString("title"), it.optString("author"), it.optString("type"), it.optString("category"),
                    it.optString("cover_emoji"), it.optString("cover_gradient"), it.optString("cover_path").ifEmpty { null },
                    it.optString("summary"), it.optString("rating")
                )
            }
            // Empty avatar and topic strings become null. time is passed by name, leaving any
            // parameters between is_liked and time at their defaults.
            feeds.value = objects(data.getJSONArray("feeds")).map {
                FeedPost(
                    it.getInt("id"), it.optString("title"), it.optString("content"), it.optInt("likes"), it.optInt("comments"),
                    it.optString("author"), it.optString("avatar").ifEmpty { null }, it.optString("community"), it.optString("topic").ifEmpty { null },
                    it.optBoolean("is_liked"), time = it.optString("time")
                )
            }
            // 公告栏各取最新一条
            for ((type, slot) in listOf("site" to siteAnn, "community" to commAnn)) {
                // A reply without a data array counts as empty, which sets that bar's slot to
                // null. The site bar is requested before the community bar.
                val anns = JSONObject(ApiClient.getAnnouncements(context, type)).optJSONArray("data") ?: JSONArray()
                // Only the first announcement of each type fills the bar.
                slot.value = objects(anns).firstOrNull()?.let {
                    Announcement(it.optString("type"), it.optString("title"), it.optString("content"), it.optString("sender"), it.optString("time"))
                }
            }
            // This request runs last, so any earlier failure leaves the dot off. A count of 3
            // shows the dot, and 0 hides it.
            hasUnreadNoti.value = JSONObject(ApiClient.checkUnread(context)).getJSONObject("data").optInt("count") > 0
        } catch (e: Exception) {
            Toast.makeText(context, "首页加载失败", Toast.LENGTH_SHORT).show()
        }
    }

    LazyColumn(Modifier.fillMaxSize().background(bgColor), contentPadding = PaddingValues(bottom = 20.dp)) {
        // The header gets showNotifications and sets it to open the NotificationCenter below.
        item { HomeScreenHeaderItem(nickname, avatarStr, hasUnreadNoti, showNotifications) }
        item {
            SectionTitle("公告", Modifier.padding(horizontal = 22.dp), "公告中心 ›") { showAnnCenter.value = true }
            HomeScreenAnnouncementsItem(siteAnn, selectedAnn, commAnn)
        }
        item { Box(Modifier.padding(22.dp, 16.dp, 22.dp, 6.dp)) { RecommendSectionHeader(scope, context, recommends) } }
        // The item count comes from the list as it is now. Each row gets the list plus its state
        // holder so it can update it.
        items(recommends.value.size) { with(RecommendUserItemContent(recommends.value, context, scope, recommends)) { Content(it) } }
        item { SectionTitle("热门话题", Modifier.padding(22.dp, 16.dp, 22.dp, 10.dp)) }
        item { TopicRowItem(topics, randomJumpPost) }
        item { SectionTitle("今日推荐", Modifier.padding(22.dp, 16.dp, 22.dp, 10.dp)) }
        item { with(DailyRecommendItem(dailyRecommends, jumpNovelId)) { Content() } }
        item { SectionTitle("首页动态", Modifier.padding(22.dp, 16.dp, 22.dp, 4.dp)) }
        // Each feed row can set selectedPostId, which opens the matching post's detail below.
        items(feeds.value.size) { with(FeedPostItemContent(feeds.value, scope, context, selectedPostId, feeds)) { Content(it) } }
    }

    // Tapping a bar sets selectedAnn. Dismissing clears it, which removes the dialog on the next
    // composition.
    selectedAnn.value?.let { AnnouncementDialog(it) { selectedAnn.value = null } }
    if (showAnnCenter.value) AnnouncementCenterDialog { showAnnCenter.value = false }
    // onAllRead clears the dot locally, without asking the server again.
    if (showNotifications.value) NotificationCenter(onAllRead = { hasUnreadNoti.value = false }) { showNotifications.value = false }
    // 打开今日推荐的小说（书库详情）
    LaunchedEffect(jumpNovelId.intValue) {
        // The id is reset to 0 after opening. Without the reset, tapping the same novel again
        // would not change the key, and the effect would not run a second time.
        if (jumpNovelId.intValue != 0) onOpenNovel(jumpNovelId.intValue).also { jumpNovelId.intValue = 0 }
    }
    // 打开首页动态的帖子详情
    feeds.value.find { it.id == selectedPostId.value }?.let { PostDetailScreen(it, "posts") { selectedPostId.value = null } }
    // 打开热门话题的帖子（只有 id，详情页自行载入）
    randomJumpPost.value?.let { (id, sourceType) -> PostDetailScreen(FeedPost(id, "", "", 0, 0, "", ""), sourceType) { randomJumpPost.value = null } }
}
