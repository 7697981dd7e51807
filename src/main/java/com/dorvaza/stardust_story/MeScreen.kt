/*
 * The "me" tab: my profile card read from me_stats (avatar, nickname, signature, community) with
 * the AI icon animation, my stats, and the menu that opens the edit-profile dialog, the community
 * transfer, my clubs (a club's home, the club square), my follows, my favourites, my recent activity, my works and my comments (a post opened from them shows its detail, a novel
 * is handed to the 书库 tab through jumpNovelId), my bag, my collection, my block list, account security (password, email, account deletion) and
 * the update check. Also loadFollows, which starts loadFriends on a scope, and loadFriends, which fetches one tab's friend list, turns its JSON into FollowUser entries, and
 * writes the list and its current and limit counts into Compose state passed in by the caller.
 * Failures show a toast, and the loading flag is cleared on every path.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MeScreen(jumpNovelId: MutableState<Int?>, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    // me_stats 的 user 对象与由它算出的统计
    val user = remember { mutableStateOf(JSONObject()) }
    val stats = remember { mutableStateOf<List<MeStat>>(emptyList()) }
    val communityNames = remember { mutableStateOf(mapOf<String, String>()) }

    // 各弹窗的开关，由菜单与各面板写入
    val showEditProfile = remember { mutableStateOf(false) }
    val showCommunity = remember { mutableStateOf(false) }
    val showFollows = remember { mutableStateOf(false) }
    val showBlocks = remember { mutableStateOf(false) }
    val showFavorites = remember { mutableStateOf(false) }
    val showActivity = remember { mutableStateOf(false) }
    // 我的社团面板、社团广场与打开的社团主页
    val showClubs = remember { mutableStateOf(false) }
    val showGuildSquare = remember { mutableStateOf(false) }
    val openGuildId = remember { mutableStateOf<Int?>(null) }
    // 我的作品、我的评论面板（"works" / "comments"）；从中打开的帖子与通知的帖子一样记在 jumpPost
    val showPanel = remember { mutableStateOf<String?>(null) }
    val showBag = remember { mutableStateOf(false) }
    val showCollection = remember { mutableStateOf(false) }
    val showSecurityPanel = remember { mutableStateOf(false) }
    val showChangePwd = remember { mutableStateOf(false) }
    val showChangeEmail = remember { mutableStateOf(false) }
    val showDeleteAccount = remember { mutableStateOf(false) }
    val updateData = remember { mutableStateOf<JSONObject?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }

    // AI 图标动画的四个值
    val aiScale = remember { Animatable(1f) }
    val aiRotation = remember { Animatable(0f) }
    val aiHaloAlpha = remember { Animatable(0f) }
    val aiGlowRadius = remember { Animatable(10f) }

    fun loadMe() {
        scope.launch {
            try {
                val json = JSONObject(ApiClient.getMeStats(context))
                if (json.optBoolean("success")) {
                    val u = json.getJSONObject("data").getJSONObject("user")
                    user.value = u
                    stats.value = listOf(
                        MeStat(u.optInt("following_count").toString(), "关注"),
                        MeStat(u.optInt("follower_count").toString(), "粉丝"),
                        MeStat(u.optDouble("purification", 0.0).toInt().toString(), "净化度")
                    )
                } else toast(json.optString("message"))
            } catch (e: Exception) {
                toast("网络异常")
            }
        }
    }

    LaunchedEffect(Unit) {
        loadMe()
        try {
            val data = JSONObject(kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { fetchCommunities() }).getJSONArray("data")
            communityNames.value = (0 until data.length()).associate { data.getJSONObject(it).let { c -> c.getString("id") to c.getString("name") } }
        } catch (e: Exception) { }
    }

    val community = user.value.optString("community")
    val menu = listOf(
        MenuItem("✏️", "编辑资料") to { showEditProfile.value = true },
        MenuItem("🌌", "更换社区", communityNames.value[community] ?: community) to { showCommunity.value = true },
        MenuItem("🏛️", "我的社团") to { showClubs.value = true },
        MenuItem("👥", "关注与粉丝") to { showFollows.value = true },
        MenuItem("⭐", "我的收藏") to { showFavorites.value = true },
        MenuItem("🕒", "最近动态") to { showActivity.value = true },
        MenuItem("✍️", "我的作品") to { showPanel.value = "works" },
        MenuItem("💬", "我的评论") to { showPanel.value = "comments" },
        MenuItem("🎒", "我的背包") to { showBag.value = true },
        MenuItem("📖", "我的图鉴") to { showCollection.value = true },
        MenuItem("🚫", "黑名单") to { showBlocks.value = true },
        MenuItem("🛡️", "账号与安全") to { showSecurityPanel.value = true },
        MenuItem("🔄", "检查更新", "v" + getAppVersionName(context)) to {
            scope.launch { MeScreenUpdateCheck(context, updateData, showUpdateDialog)() }
        }
    )

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(bgColor).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
                verticalAlignment = Alignment.CenterVertically) {
                SmartAvatar(user.value.optString("avatar").ifEmpty { "🌟" }, Modifier.size(64.dp).clip(RoundedCornerShape(22.dp)), fontSize = 28)
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(user.value.optString("nickname"), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(user.value.optString("signature").ifEmpty { "这个人很懒，什么都没写~" }, color = muted, fontSize = 12.sp)
                }
                // 点一下 AI 图标：弹跳、翻转、光环
                Box(Modifier.size(44.dp)
                    .drawBehind { drawCircle(purple.copy(alpha = aiHaloAlpha.value), radius = aiGlowRadius.value.dp.toPx()) }
                    .graphicsLayer { scaleX = aiScale.value; scaleY = aiScale.value; rotationZ = aiRotation.value }
                    .bouncyClickable { scope.startMeAnimations(aiScale, aiRotation, aiHaloAlpha, aiGlowRadius) },
                    contentAlignment = Alignment.Center) {
                    Text("✨", fontSize = 24.sp)
                }
            }

            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(vertical = 16.dp)) {
                for (stat in stats.value) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stat.count, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stat.label, color = muted, fontSize = 12.sp)
                    }
                }
            }

            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(8.dp)) {
                for ((item, action) in menu) {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { action() }.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(item.icon, fontSize = 18.sp)
                        Spacer(Modifier.width(12.dp))
                        Text(item.label, color = if (item.isDanger) Color(0xFFE26B6B) else ink, fontSize = 14.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        item.subText?.let { Text(it, color = muted, fontSize = 12.sp) }
                        Text("  ›", color = muted, fontSize = 16.sp)
                    }
                }
            }
        }

        if (showEditProfile.value) MeScreenOverlay({ showEditProfile.value = false }) {
            val avatar = user.value.optString("avatar")
            val nickname = remember { mutableStateOf(user.value.optString("nickname")) }
            val signature = remember { mutableStateOf(user.value.optString("signature")) }
            val avatarEmoji = remember { mutableStateOf(if (avatar.startsWith("http")) "" else avatar) }
            val selectedImageUri = remember { mutableStateOf<Uri?>(null) }
            val selectedImageFile = remember { mutableStateOf<File?>(null) }
            val isSaving = remember { mutableStateOf(false) }
            // 选中的图片先复制到缓存文件，保存时随资料一起上传
            val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) {
                    selectedImageUri.value = uri
                    selectedImageFile.value = copyUriToCache(context, uri, "avatar_${System.currentTimeMillis()}.jpg")
                }
            }
            EditProfileDialogContent(imagePicker, selectedImageUri, avatarEmoji, avatar.ifEmpty { "🌟" }, nickname, signature,
                { showEditProfile.value = false }, context, scope, { nick, sig, emoji ->
                    scope.launch {
                        val json = JSONObject(ApiClient.updateProfile(context, nick, sig, emoji, selectedImageFile.value))
                        toast(json.optString("message"))
                        if (json.optBoolean("success")) {
                            showEditProfile.value = false
                            loadMe()
                        } else isSaving.value = false
                    }
                }, isSaving, selectedImageFile)()
        }

        if (showCommunity.value) MeScreenOverlay({ showCommunity.value = false }) {
            MeScreenCommunityContent(context, scope, community, communityNames.value, { showCommunity.value = false }) {
                toast("已传送至「${communityNames.value[it] ?: it}」")
                showCommunity.value = false
                loadMe()
            }
        }

        if (showClubs.value) MeScreenOverlay({ showClubs.value = false }) {
            MeScreenClubsContent(context, { showClubs.value = false; showGuildSquare.value = true }) { showClubs.value = false; openGuildId.value = it }
        }

        if (showFollows.value) MeScreenOverlay({ showFollows.value = false; loadMe() }) {
            MeScreenFollowsContent(context, scope)
        }

        if (showFavorites.value) MeScreenOverlay({ showFavorites.value = false }) {
            MeScreenFavoritesContent(context, scope)
        }

        if (showActivity.value) MeScreenOverlay({ showActivity.value = false }) {
            MeScreenActivityContent(context, scope)
        }

        if (showPanel.value == "works") MeScreenOverlay({ showPanel.value = null }) {
            MeScreenWorksPanel(context, showPanel, jumpPost, jumpNovelId)()
        }

        if (showPanel.value == "comments") MeScreenOverlay({ showPanel.value = null }) {
            MeScreenCommentsPanel(context, showPanel, jumpStageId, jumpMemoryId, jumpPost)
        }

        if (showBag.value) MeScreenOverlay({ showBag.value = false }) {
            MeScreenBagContent(context, scope)
        }

        if (showCollection.value) MeScreenOverlay({ showCollection.value = false }) {
            MeScreenCollectionContent(context, scope)
        }

        if (showBlocks.value) MeScreenOverlay({ showBlocks.value = false }) {
            MeScreenBlocksContent(context, scope)
        }

        if (showSecurityPanel.value) MeScreenOverlay({ showSecurityPanel.value = false }) {
            MeScreenSecurityPanel(ink, showSecurityPanel, showChangePwd, showChangeEmail, showDeleteAccount)
        }

        if (showChangePwd.value) MeScreenOverlay({ showChangePwd.value = false }) {
            ChangePasswordContent(remember { mutableStateOf("") }, remember { mutableStateOf("") }, remember { mutableStateOf("") },
                remember { mutableStateOf<String?>(null) }, scope, context, remember { mutableStateOf(false) }, showChangePwd)
        }

        if (showChangeEmail.value) MeScreenOverlay({ showChangeEmail.value = false }) {
            MeScreenChangeEmailContent(remember { mutableStateOf("") }, remember { mutableStateOf<String?>(null) }, scope, context,
                remember { mutableStateOf(false) }, showChangeEmail)
        }

        if (showDeleteAccount.value) MeScreenOverlay({ showDeleteAccount.value = false }) {
            MeScreenDeleteAccountContent(remember { mutableStateOf("") }, remember { mutableStateOf<String?>(null) }, scope, context,
                onLogout, remember { mutableStateOf(false) }, showDeleteAccount).invoke()
        }

        val update = updateData.value
        if (showUpdateDialog.value && update != null) MeScreenOverlay({ showUpdateDialog.value = false }) {
            MeScreenUpdateDialogContent(update, context, scope) { showUpdateDialog.value = false }
        }

        jumpPost.value?.let { (post, feedKey) -> PostDetailScreen(post, feedKey) { jumpPost.value = null } }

        if (showGuildSquare.value) GuildSquareScreen({ showGuildSquare.value = false }) { openGuildId.value = it }
        openGuildId.value?.let { GuildHomeScreen(it) { openGuildId.value = null } }
    }
}

fun loadFollows(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    context: Context,
    friends: MutableState<List<FollowUser>>,
    currentCount: MutableIntState,
    limitCount: MutableIntState,
    currentTab: String
) {
    scope.launch { loadFriends(context, currentTab, friends, currentCount, limitCount, isLoading) }
}

private suspend fun loadFriends(
    context: Context,
    tab: String,
    friendsState: MutableState<List<FollowUser>>,
    currentCountState: MutableIntState,
    limitCountState: MutableIntState,
    isLoadingState: MutableState<Boolean>
) {
    try {
        val res = ApiClient.getFriendList(context, tab)
        val json = JSONObject(res)

        // Only a true "success" field updates the state; otherwise the server message is shown and
        // the previous list stays.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val listArr = data.optJSONArray("friends")
            val list = mutableListOf<FollowUser>()

            // A missing "friends" array still replaces the old list, with an empty one.
            listArr?.let {
                for (i in 0 until it.length()) {
                    val obj = it.getJSONObject(i)
                    // A missing "id" makes getInt throw, which aborts the whole load into the
                    // network-error toast; an avatar of "null" or "" becomes null.
                    list.add(FollowUser(obj.getInt("id"),
                        obj.optString("nickname", "星尘旅人"),
                        obj.optString("avatar", "")
                            .takeUnless { url -> url == "null" || url.isEmpty() },
                        obj.optBoolean("is_mutual", false)))
                }
            }
            friendsState.value = list
            currentCountState.intValue = data.optInt("current_count", 0)
            // Missing counts fall back to 0 and 50.
            limitCountState.intValue = data.optInt("limit", 50)
        } else {
            Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success, a failure message or an exception, so loading never stays on.
        isLoadingState.value = false
    }
}
