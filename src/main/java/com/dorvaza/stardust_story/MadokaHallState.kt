/*
 * Holds the observable Compose state behind the hall screens (hero, inventory, market, guides,
 * team, friends, home feed and chat) and the methods that refresh it from the game API. Each load
 * method checks and sets its own loading flag on the calling thread, launches on stateScope,
 * parses the string returned by MadokaGameApiClient.requestGameApi as JSON, replaces its list
 * wholesale and clears the flag in finally. Action methods send one request, report through an
 * onResult callback and, on success, start the loads whose lists the action changed. Chat is the
 * exception: initChat runs in a scope the caller supplies and feeds chatMessages from
 * GameWebSocketManager pushes.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is used for SharedPreferences reads and is passed into every API call. All list
 * fields are snapshot-state lists, so composables reading them recompose when a load clears and
 * refills them.
 */
internal class MadokaHallState(val context: Context) {
    var heroName by mutableStateOf("")
    // 👈 立即从偏好设置读取已存好的 userId
    var userId by mutableStateOf(
        context.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE)
            .getInt("userId", 0)
    )
    /**
     * Set only by loadHeroData from the hero's level field.
     */
    var heroLevel by mutableStateOf(0)
    /**
     * Filled by loadHeroData from the hero's gold field.
     */
    var heroGold by mutableStateOf(0)
    var heroPurity by mutableStateOf(0)
    var currentTab by mutableStateOf(0)
    /**
     * The three inventory lists are always cleared together and refilled from the matching arrays
     * of one get_inventory response, so they describe the same snapshot.
     */
    val inventoryEquip = mutableStateListOf<MadokaHallInventoryItem>()
    val inventoryItem = mutableStateListOf<MadokaHallInventoryItem>()
    val inventoryOther = mutableStateListOf<MadokaHallInventoryItem>()
    /**
     * Guard for loadInventory. While it is true, further loadInventory calls, including those
     * started by loadHeroData, submitListItem and cancelMarketItem, return without sending a
     * request.
     */
    var isInventoryLoading by mutableStateOf(false)
    /**
     * Only entries whose type is "market" or "team" reach this list; loadHomeData drops every
     * other activity type.
     */
    val recentFeed = mutableStateListOf<MadokaHallFeedItem>()
    val globalFeed = mutableStateListOf<MadokaHallGlobalFeedItem>()
    var isHomeLoading by mutableStateOf(false)
    val friends = mutableStateListOf<MadokaHallFriend>()
    var isFriendsLoading by mutableStateOf(false)
    /**
     * Seeded at construction with the contents of MadokaHallAchievements. No method in this class
     * reloads or edits it.
     */
    val achievements = mutableStateListOf<MadokaHallAchievement>().apply { addAll(MadokaHallAchievements) }
    /**
     * Seeded once from MadokaHallTimeline in the same way as achievements.
     */
    val timeline = mutableStateListOf<MadokaHallTimelineEvent>().apply { addAll(MadokaHallTimeline) }
    /**
     * Written from two places. The history load in initChat replaces the whole list, and the
     * WebSocket collector appends one message per push.
     */
    val chatMessages = mutableStateListOf<MadokaHallChatMessage>()
    val marketItems = mutableStateListOf<MadokaHallMarketItem>()
    var isMarketLoading by mutableStateOf(false)
    /**
     * This is the page number loadMarketItems sends as "page", together with marketSearch and
     * marketType. Set it before calling loadMarketItems to fetch another page.
     */
    var marketCurrentPage by mutableStateOf(1)
    /**
     * Taken from total_pages in the last successful market response, defaulting to 1 when the
     * field is absent.
     */
    var marketTotalPages by mutableStateOf(1)
    var currentInvType by mutableStateOf("equip")
    var guidePage by mutableStateOf(1)
    var marketPage by mutableStateOf(1)
    var marketType by mutableStateOf("")
    var marketSearch by mutableStateOf("")
    var recordTab by mutableStateOf("ach")
    var recordCat by mutableStateOf("all")
    /**
     * Overwritten by loadHeroData with the hero's purification value and keeps this initial value
     * until that load succeeds.
     */
    var purity by mutableStateOf(160)
    var gold by mutableStateOf(2880)
    var showSheet by mutableStateOf<MadokaHallSheetKind?>(null)
    var activeOverlay by mutableStateOf<MadokaHallOverlayKind?>(null)
    var itemModalState by mutableStateOf<MadokaHallItemModalState?>(null)
    var confirmDialog by mutableStateOf<MadokaHallConfirmDialogState?>(null)
    var toastMessage by mutableStateOf<String?>(null)
    val heroStats = mutableStateListOf<MadokaHallHeroStat>()
    /**
     * Entries are nullable because loadHeroData pads the list with nulls up to six slots.
     */
    val heroSkills = mutableStateListOf<MadokaHallSkillItem?>()
    var isHeroLoading by mutableStateOf(false)
    /**
     * Holds only the page named by guideCurrentPage. Each loadGuides call replaces the whole list
     * rather than appending.
     */
    val guides = mutableStateListOf<MadokaHallGuide>()
    var isGuidesLoading by mutableStateOf(false)
    /**
     * The page number loadGuides sends. guideTotalPages is refreshed from the same response.
     */
    var guideCurrentPage by mutableStateOf(1)
    var guideTotalPages by mutableStateOf(1)
    /**
     * Unlike the other single values, this is held as a MutableState object and read and written
     * through .value.
     */
    val currentGuideDetail = mutableStateOf<MadokaHallGuide?>(null)
    /**
     * Top-level comments for the page in currentCommentPage, each carrying its replies nested one
     * level deep.
     */
    val guideComments = mutableStateListOf<MadokaHallGuideComment>()
    var isCommentsLoading by mutableStateOf(false)
    /**
     * Set by loadGuideDetail before its request goes out, so it already shows the requested page
     * while isCommentsLoading is still true.
     */
    var currentCommentPage by mutableStateOf(1)
    var commentTotalPages by mutableStateOf(1)
    val teamRooms = mutableStateListOf<MadokaHallTeamRoom>()
    var isTeamLoading by mutableStateOf(false)
    /**
     * Set from in_team by loadMyTeamStatus. It decides whether the member and application lists
     * are rebuilt.
     */
    var isInTeam by mutableStateOf(false)
    var isTeamLeader by mutableStateOf(false)
    val myTeamMembers = mutableStateListOf<MadokaHallTeamMember>()
    val myTeamApplications = mutableStateListOf<MadokaHallTeamApplication>()
    val myMarket = mutableStateListOf<MadokaHallMyMarketItem>()
    val myMarketLogs = mutableStateListOf<MadokaHallMarketLog>()
    var isMyMarketLoading by mutableStateOf(false) // 专门的加载锁

    /**
     * Every coroutine in this class except those started by initChat runs here on the main
     * dispatcher. That way the writes to Compose state and the onResult callbacks happen on the
     * main thread.
     */
    private val stateScope = CoroutineScope(Dispatchers.Main)

    /**
     * The message is only stored in toastMessage. Whatever shows it is expected to read and clear
     * the field.
     */
    fun toast(msg: String) {
        toastMessage = msg
    }

    /**
     * Any type other than "equip" or "item" returns inventoryOther, including an empty or
     * misspelled value. For example, "other" and "quest" both return inventoryOther.
     */
    fun inventoryOf(type: String): List<MadokaHallInventoryItem> {
        return when (type) {
            "equip" -> inventoryEquip
            "item" -> inventoryItem
            else -> inventoryOther
        }
    }

    /**
     * The flag is checked and set before launch, so a second call made while a request is pending
     * does nothing. The room list is cleared only after a success response parses, which leaves
     * the old rooms visible on failure.
     */
    fun loadTeamRooms() {
        if (isTeamLoading) return
        isTeamLoading = true
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "get_team_recruitments")
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    val roomsArr = root.optJSONArray("rooms")
                    teamRooms.clear()
                    if (roomsArr != null) {
                        for (i in 0 until roomsArr.length()) {
                            val obj = roomsArr.getJSONObject(i)
                            val count = obj.optInt("current_count", 0)
                            // The room's status field is read as an integer, and only the value 1
                            // marks the room full.
                            val isFullDB = obj.optInt("status", 0) // 👈 接收后端真实房间状态
                            // 算出最终的满员标志（人数达到 4 或者后台状态为 1）
                            val finalIsFull = (count >= 4 || isFullDB == 1)

                            // The room counts as full when either condition holds. A count of 3
                            // with status 1 is full, a count of 4 with status 0 is full, and a
                            // count of 3 with status 0 is open. maxCount is always 4 whatever the
                            // server sends.
                            teamRooms.add(
                                MadokaHallTeamRoom(
                                    id = obj.optInt("id"),
                                    leader = obj.optString("leader_name"),
                                    icon = obj.optString("leader_icon", "🌸"),
                                    count = count,
                                    max = 4,
                                    title = obj.optString("title"),
                                    desc = obj.optString("description", "暂无描述"),
                                    full = finalIsFull
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // A malformed response is only logged. teamRooms keeps whatever it held before the
                // failure point, which may be a partly rebuilt list.
                e.printStackTrace()
            } finally {
                isTeamLoading = false
            }
        }
    }

    /**
     * On success, loadTeamRooms is started and onResult runs at once, before the refreshed room
     * list arrives. The server message is preferred over the built-in text in both the success and
     * failure branches.
     */
    fun createTeam(title: String, desc: String, onResult: (Boolean, String) -> Unit) {
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "create_team_recruitment", true, mapOf("title" to title, "desc" to desc))
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    loadTeamRooms()
                    onResult(true, root.optString("message", "队伍创建成功！"))
                } else {
                    onResult(false, root.optString("message", "创建失败"))
                }
            } catch (e: Exception) {
                // The JSON parse failure is reported as a network error. The exception itself is
                // neither logged nor passed to the callback.
                onResult(false, "网络异常")
            }
        }
    }

    /**
     * The server's success flag and message are passed through unchanged. No local list is
     * refreshed, even when the application is accepted.
     */
    fun applyTeam(roomId: Int, onResult: (Boolean, String) -> Unit) {
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "apply_team_recruitment", true, mapOf("room_id" to roomId.toString()))
            try {
                val root = JSONObject(res)
                onResult(root.optBoolean("success"), root.optString("message"))
            } catch (e: Exception) {
                onResult(false, "网络异常")
            }
        }
    }

    /**
     * There is no loading flag, so overlapping calls each launch a request and each rebuild the
     * lists when it returns.
     */
    fun loadMyTeamStatus() {
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "get_my_team_status")
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    isInTeam = root.optBoolean("in_team")
                    if (isInTeam) {
                        // The leader flag only takes effect inside this branch, so it is updated
                        // only while the player is in a team.
                        isTeamLeader = root.optBoolean("is_leader")

                        val mArr = root.optJSONArray("members")
                        myTeamMembers.clear()
                        if (mArr != null) {
                            for (i in 0 until mArr.length()) {
                                val m = mArr.getJSONObject(i)
                                val mId = m.optInt("member_id")
                                // 判定：如果这个人的 member_id 等于 party_leader_id，他就是房主
                                val isLdr = m.optInt("member_id") == m.optInt("party_leader_id")
                                myTeamMembers.add(MadokaHallTeamMember(mId, m.optString("nickname"), m.optString("icon", "🌸"), isLdr))
                            }
                        }

                        // Cleared for any member, then refilled only for the leader, so a
                        // non-leader always ends up with an empty application list.
                        myTeamApplications.clear()
                        if (isTeamLeader) {
                            val aArr = root.optJSONArray("pending_applications")
                            if (aArr != null) {
                                for (i in 0 until aArr.length()) {
                                    val a = aArr.getJSONObject(i)
                                    myTeamApplications.add(MadokaHallTeamApplication(a.optInt("id"), a.optString("applicant_name"), a.optString("applicant_icon", "🌸")))
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * accept is sent as its decimal string. onResult fires before the refreshes, and both team
     * status and the public room list reload after a success, since accepting changes the member
     * count and possibly the full flag.
     */
    fun processApplication(applyId: Int, accept: Int, onResult: (Boolean, String) -> Unit) {
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "process_team_application", true, mapOf("apply_id" to applyId.toString(), "accept" to accept.toString()))
            try {
                val root = JSONObject(res)
                onResult(root.optBoolean("success"), root.optString("message"))
                if (root.optBoolean("success")) {
                    loadMyTeamStatus()
                    loadTeamRooms()
                }
            } catch (e: Exception) { onResult(false, "网络异常") }
        }
    }

    /**
     * The page comes from guideCurrentPage at the moment the coroutine builds the request.
     * Advancing the page means setting that field and then calling this method.
     */
    fun loadGuides() {
        if (isGuidesLoading) return
        isGuidesLoading = true
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(
                context, "get_guides",
                false,
                mapOf("page" to guideCurrentPage.toString())
            )
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    guideTotalPages = root.optInt("total_pages", 1)
                    val arr = root.optJSONArray("guides")
                    guides.clear()
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            // created_at keeps only its first 10 characters, and shorter strings
                            // pass through whole. is_liked is read as an integer, and any positive
                            // value counts as liked.
                            guides.add(MadokaHallGuide(
                                o.optInt("id"), o.optString("title"),
                                o.optString("author_name"), o.optString("created_at").take(10),
                                o.optInt("like_count"), o.optInt("comment_count"),
                                o.optInt("is_liked") > 0, o.optString("content")
                            ))
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() } finally { isGuidesLoading = false }
        }
    }

    // 👉 发送点赞切换请求
    fun toggleGuideLike(guideId: Int) {
        // Only the matching entry in guides is replaced, with a copy carrying the server's liked
        // flag and count. currentGuideDetail is not touched, and nothing happens if the id is not
        // in the loaded page.
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "toggle_guide_like", true, mapOf("guide_id" to guideId.toString()))
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    // 后台返回 success 后，直接更新本地列表中的点赞状态
                    val isLiked = root.optBoolean("liked")
                    val newCount = root.optInt("like_count")
                    val idx = guides.indexOfFirst { it.id == guideId }
                    if (idx != -1) guides[idx] = guides[idx].copy(liked = isLiked, likes = newCount)
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    // 👉 获取攻略详细内容及某一页的评论（含嵌套回复）
    fun loadGuideDetail(guideId: Int, page: Int = 1) {
        // There is no early return on isCommentsLoading, so every call sends a request. The flag
        // only reports that a load is running and is reset by whichever request finishes.
        currentCommentPage = page
        isCommentsLoading = true
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(
                context, "get_guide_detail",
                false,
                mapOf("guide_id" to guideId.toString(), "comment_page" to page.toString())
            )
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    // getJSONObject throws when "guide" is absent. The catch then skips the
                    // comment rebuild as well, leaving the previous page's comments in place.
                    val gObj = root.getJSONObject("guide")
                    currentGuideDetail.value = MadokaHallGuide(
                        gObj.optInt("id"), gObj.optString("title"), gObj.optString("author_name"),
                        gObj.optString("created_at").take(10), gObj.optInt("like_count"),
                        gObj.optInt("comment_count"), gObj.optInt("is_liked") > 0, gObj.optString("content")
                    )
                    commentTotalPages = root.optInt("comment_total_pages", 1)
                    val cArr = root.optJSONArray("comments")
                    guideComments.clear()
                    if (cArr != null) {
                        for (i in 0 until cArr.length()) {
                            val c = cArr.getJSONObject(i)
                            // 自动解析二级子回复 Replies
                            val replies = mutableListOf<MadokaHallGuideComment>()
                            val rArr = c.optJSONArray("replies")
                            if (rArr != null) {
                                for (j in 0 until rArr.length()) {
                                    val r = rArr.getJSONObject(j)
                                    // A reply stores its top-level comment's id as parentId,
                                    // whatever parent the server reports. A blank
                                    // reply_to_nickname becomes null, so the UI can tell a plain
                                    // reply from a reply to a named user.
                                    replies.add(MadokaHallGuideComment(
                                        r.optInt("id"), r.optString("nickname"), r.optString("content"),
                                        r.optString("created_at").take(16), c.optInt("id"),
                                        r.optString("reply_to_nickname").let { if (it.isBlank()) null else it }
                                    ))
                                }
                            }
                            // Top-level comments use 0 as their parentId and a null reply target.
                            // created_at is cut to 16 characters here, against 10 for guide dates.
                            guideComments.add(MadokaHallGuideComment(
                                c.optInt("id"), c.optString("nickname"), c.optString("content"),
                                c.optString("created_at").take(16), 0,
                                null,
                                replies
                            ))
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() } finally { isCommentsLoading = false }
        }
    }

    /**
     * On success, loadGuides reloads the current guideCurrentPage, not necessarily the page where
     * the new guide appears. The callback fires before that reload finishes.
     */
    fun publishGuide(title: String, content: String, onResult: (Boolean, String) -> Unit) {
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(
                context,
                "create_guide",
                true,
                mapOf("title" to title, "content" to content)
            )
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) { loadGuides(); onResult(true, root.optString("message", "🎉 攻略发布成功！")) }
                else { onResult(false, root.optString("message", "发布失败")) }
            } catch (e: Exception) { onResult(false, "网络异常") }
        }
    }

    // 👉 提交攻略评论或楼中楼回复
    fun submitGuideComment(guideId: Int, content: String, parentId: Int, replyTo: String, replyToId: Int, onResult: (Boolean, String) -> Unit) {
        // All five values go to the server as strings. Nothing here refreshes guideComments or the
        // guide's comment count, so the new comment appears only after loadGuideDetail runs again.
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(
                context,
                "add_guide_comment",
                true,
                mapOf(
                    "guide_id" to guideId.toString(),
                    "content" to content,
                    "parent_id" to parentId.toString(),
                    "reply_to" to replyTo,
                    "reply_to_id" to replyToId.toString()
                )
            )
            try {
                val root = JSONObject(res)
                onResult(root.optBoolean("success"), root.optString("message"))
            } catch (e: Exception) { onResult(false, "网络异常") }
        }
    }

    /**
     * Missing fields fall back to fixed defaults: level 1, offline, and the built-in name, icon
     * and guild texts. Missing hp and mp values read as 0.
     */
    fun loadFriends() {
        if (isFriendsLoading) return

        isFriendsLoading = true
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "get_friends")
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    val arr = root.optJSONArray("friends")
                    friends.clear()
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            // Missing maxHp and maxMp values read as 0 through optInt. Any bar
                            // ratio built from these values has to allow for a zero denominator.
                            friends.add(
                                MadokaHallFriend(
                                    name = o.optString("nickname", "未知玩家"),
                                    icon = o.optString("icon", "🌸"),
                                    level = o.optInt("level", 1),
                                    guild = o.optString("guild_name", "暂无公会"),
                                    hp = o.optInt("hp"),
                                    maxHp = o.optInt("maxHp"),
                                    mp = o.optInt("mp"),
                                    maxMp = o.optInt("maxMp"),
                                    online = o.optBoolean("online", false)
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isFriendsLoading = false
            }
        }
    }

    // 获取我自己的寄售中物品与成交记录
    fun loadMyMarketItems() {
        // The two requests run one after the other inside a single inner try. If the first
        // response fails to parse, the history request is never sent and myMarketLogs keeps its
        // old entries.
        if (isMyMarketLoading) return
        isMyMarketLoading = true

        stateScope.launch {
            try {
                try {
                    // === 第 1 步：获取寄售中物品 ===
                    val res1 = MadokaGameApiClient.requestGameApi(context, "get_my_market_items")
                    val root1 = JSONObject(res1)
                    if (root1.optBoolean("success")) {
                        val arr = root1.optJSONArray("items")
                        myMarket.clear()
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                myMarket.add(
                                    MadokaHallMyMarketItem(
                                        id = o.optInt("id"),
                                        name = o.optString("item_name"),
                                        icon = o.optString("item_icon"),
                                        rarity = o.optString("rarity", "normal"),
                                        price = o.optInt("price"),
                                        qty = o.optInt("quantity", 1)
                                    )
                                )
                            }
                        }
                    }

                    // === 第 2 步：获取成交历史 ===
                    val res2 = MadokaGameApiClient.requestGameApi(context, "get_my_market_history")
                    val root2 = JSONObject(res2)
                    if (root2.optBoolean("success")) {
                        val arr = root2.optJSONArray("logs")
                        myMarketLogs.clear()
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                myMarketLogs.add(
                                    MadokaHallMarketLog(
                                        buyer = o.optString("buyer_nickname"),
                                        item = o.optString("item_name"),
                                        qty = o.optInt("quantity"),
                                        total = o.optInt("total_price"),
                                        fee = o.optInt("fee"),
                                        net = o.optInt("net_income"),
                                        time = o.optString("created_at").take(16)
                                    )
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } finally {
                // 无论成功与否都释放加载锁
                isMyMarketLoading = false
            }
        }
    }

    // 我的寄售栏执行下架
    fun cancelMarketItem(marketId: Int, onResult: (Boolean, String) -> Unit) {
        // A successful cancel changes three views, so it starts three loads. Each load is skipped
        // if it is already running, and none has finished when onResult reports success.
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(
                context,
                "cancel_market_item",
                true,
                mapOf("market_id" to marketId.toString())
            )
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    loadMyMarketItems()
                    loadMarketItems()
                    loadInventory() // 取回后必须更新背包数量
                    onResult(true, root.optString("message", "🎉 下架成功，物品已退回背包！"))
                } else {
                    onResult(false, root.optString("message", "下架失败"))
                }
            } catch (e: Exception) {
                onResult(false, "网络异常，请重试")
            }
        }
    }

    // 首页 Feed 加载：市集寄售与组队动态，以及全服战记
    fun loadHomeData() {
        // Both feeds are fetched one after the other in one coroutine. Each has its own inner try,
        // so a bad recent-activity response does not stop the global feed from loading.
        if (isHomeLoading) return
        isHomeLoading = true

        stateScope.launch {
            try {
                // 1. 获取市集上新流水（寄售 & 组队）
                val recentRes = MadokaGameApiClient.requestGameApi(context, "get_recent_activity")
                // The full raw body is written to the debug log under the MadokaHome tag.
                Log.d("MadokaHome", "最新动态接口返回: $recentRes")
                try {
                    val recentRoot = JSONObject(recentRes)
                    if (recentRoot.optBoolean("success")) {
                        val arr = recentRoot.optJSONArray("activities")
                        recentFeed.clear()
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                val type = o.optString("type")
                                if (type == "market" || type == "team") {
                                    recentFeed.add(
                                        MadokaHallFeedItem(
                                            type = type,
                                            title = o.optString("title"),
                                            tag = if (type == "market") "🏪 上架" else "📢 组队",
                                            content = o.optString("content"),
                                            time = o.optString("created_at").take(16),
                                            av = o.optString("icon", "🌸"),
                                            targetId = o.optInt("target_id", 0)
                                        )
                                    )
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // 2. 获取全服战记
                val globalRes = MadokaGameApiClient.requestGameApi(context, "get_global_feed")
                Log.d("MadokaHome", "全服战记接口返回: $globalRes")

                try {
                    val globalRoot = JSONObject(globalRes)
                    if (globalRoot.optBoolean("success")) {
                        val arr = globalRoot.optJSONArray("feeds")
                        globalFeed.clear()
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                val feedType = o.optString("type")

                                val dropsList = mutableListOf<MadokaHallGlobalDrop>()
                                // 获取 drops_json 数组字符串，跳过空值
                                val dropsStr = o.optString("drops_json", "")
                                if (dropsStr.isNotBlank() && dropsStr != "null") {
                                    // A malformed drops string is ignored. Drops parsed before the
                                    // bad entry are kept, and the feed item is still added with
                                    // that partial list.
                                    try {
                                        val dArr = JSONArray(dropsStr)
                                        for (j in 0 until dArr.length()) {
                                            val dObj = dArr.getJSONObject(j)
                                            dropsList.add(MadokaHallGlobalDrop(
                                                winner = dObj.optString("winner", ""),
                                                item = dObj.optString("item", ""),
                                                icon = dObj.optString("icon", "🎁"),
                                                qty = dObj.optInt("quantity", 1)
                                            ))
                                        }
                                    } catch (e: Exception) {}
                                }

                                // Every global feed entry is kept whatever its type. timeText is
                                // used as the server sends it, unlike the cut timestamps
                                // elsewhere.
                                globalFeed.add(MadokaHallGlobalFeedItem(
                                    type = feedType,
                                    title = o.optString("title"),
                                    icon = o.optString("icon", "⚔️"),
                                    content = o.optString("content"),
                                    drops = dropsList,
                                    time = o.optString("time_text", "刚刚")
                                ))
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } finally {
                isHomeLoading = false
            }
        }
    }
    /**
     * The scope is supplied by the caller, so the history fetch and the endless WebSocket
     * collector live and die with that scope rather than stateScope. userId is read fresh from
     * preferences here, and no connection is opened when it is 0 or missing.
     */
    fun initChat(scope: CoroutineScope) {
        // 1. 建立长连接
        val sp = context.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE)
        val uId = sp.getInt("userId", 0)
        if (uId > 0) {
            GameWebSocketManager.connect(uId)
        }
        // 2. 异步拉取角色名与世界频道历史
        scope.launch {
            // heroName 尚未载入时先拉取角色名
            if (heroName.isBlank()) {
                // The hero name is needed before history is parsed, because isSelf compares each
                // sender against heroName. The call runs in sequence within the same coroutine.
                val heroRes = MadokaGameApiClient.requestGameApi(context, "get_my_hero")
                val hRoot = try { JSONObject(heroRes) } catch(e:Exception) { null }
                if (hRoot != null && hRoot.optBoolean("success")) {
                    heroName = hRoot.optJSONObject("hero")?.optString("name") ?: ""
                }
            }

            // 加载世界频道的历史消息
            val hRes = MadokaGameApiClient.requestGameApi(context, "get_chat_history", false, mapOf("channel" to "world"))
            // 跳过 HTML 或空响应，只解析 JSON
            val trimmedBody = hRes.trim()
            // A body starting with "<" (an HTML page, for example) or a blank body is skipped
            // before JSON parsing, leaving chatMessages untouched.
            if (!trimmedBody.startsWith("<") && hRes.isNotBlank()) {
                try {
                    val hRoot = JSONObject(hRes)
                    if (hRoot.optBoolean("success")) {
                        val arr = hRoot.optJSONArray("messages")
                        val cleanHistoryList = mutableListOf<MadokaHallChatMessage>()
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                val senderN = o.optString("nickname", "玩家")
                                cleanHistoryList.add(
                                    MadokaHallChatMessage(
                                        name = senderN,
                                        icon = "🌸",
                                        text = o.optString("text"),
                                        time = o.optString("time"),
                                        me = (senderN == heroName) // 与当前角色名比对，判定是否为本人消息
                                    )
                                )
                            }
                        }
                        // The list is cleared only after the whole history parses, so a failure
                        // keeps the old messages. Any live messages the collector appended earlier
                        // are cleared too.
                        chatMessages.clear()
                        chatMessages.addAll(cleanHistoryList)
                    }
                } catch (e: Exception) {}
            }
        }

        // 3. 持续收集 WebSocket 推送的世界频道消息
        scope.launch {
            // collect never returns while the flow is active, so this coroutine runs until the
            // caller's scope is cancelled. MadokaHallChatCollector keeps only chat_message pushes.
            GameWebSocketManager.incomingMessages.collect(MadokaHallChatCollector(this@MadokaHallState))
        }
    }

    /**
     * The message is not added to chatMessages here. It appears only if the server pushes it back
     * through incomingMessages.
     */
    fun sendChatMessage(text: String) {
        // 通过 WebSocket 发送世界频道消息
        GameWebSocketManager.sendChat(text, "world")
    }
    /**
     * One get_my_hero response drives the stats, the skills and purity. On success it also starts
     * loadInventory, so the inventory refreshes every time the hero does.
     */
    fun loadHeroData() {
        if (isHeroLoading) return

        isHeroLoading = true
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "get_my_hero")
            try {
                val root = JSONObject(res)

                if (root.optBoolean("success")) {
                    val h = root.getJSONObject("hero")
                    heroName = h.optString("name")
                    heroLevel = h.optInt("level")
                    heroGold = h.optInt("gold")
                    purity = h.optInt("purification")

                    heroStats.clear()
                    // The stats are rebuilt in a fixed order of eight. Only hp and mp show current
                    // over base and carry a key, as in "120 / 150", while the rest show one
                    // number.
                    heroStats.addAll(
                        listOf(
                            MadokaHallHeroStat("❤️", "血量", "${h.optInt("current_hp")} / ${h.optInt("base_hp")}", "hp"),
                            MadokaHallHeroStat("✨", "魔力", "${h.optInt("current_mp")} / ${h.optInt("base_mp")}", "mp"),
                            MadokaHallHeroStat("⚡", "攻击", h.optInt("base_atk").toString()),
                            MadokaHallHeroStat("🔥", "魔攻", h.optInt("matk").toString()),
                            MadokaHallHeroStat("🛡️", "防御", h.optInt("base_def").toString()),
                            MadokaHallHeroStat("🔮", "魔防", h.optInt("base_mdef").toString()),
                            MadokaHallHeroStat("💨", "速度", h.optInt("base_speed").toString()),
                            MadokaHallHeroStat("🌸", "精神", h.optInt("base_spirit").toString())
                        )
                    )

                    heroSkills.clear()
                    val skillsArr = h.optJSONArray("skills")
                    if (skillsArr != null) {
                        for (i in 0 until skillsArr.length()) {
                            val s = skillsArr.getJSONObject(i)
                            heroSkills.add(
                                MadokaHallSkillItem(
                                    name = s.optString("name"),
                                    icon = s.optString("icon", "✨"),
                                    level = s.optInt("current_level", 1),
                                    isAwaken = s.optInt("is_ultimate") == 1,
                                    desc = s.optString("description"),
                                    value = s.optInt("base_value"),
                                    cost = s.optInt("mp_cost")
                                )
                            )
                        }
                    }

                    // The list is padded to six slots with nulls. Four skills from the server give
                    // two null slots, while seven skills give a list of seven with no padding and
                    // nothing cut.
                    while (heroSkills.size < 6) {
                        heroSkills.add(null)
                    }

                    loadInventory()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isHeroLoading = false
            }
        }
    }

    /**
     * Turns an affix JSON array into display triples of icon, name and value text. A null or blank
     * input gives an empty list.
     */
    fun parseAffixes(affixJson: String?): List<Triple<String, String, String>> {
        val list = mutableListOf<Triple<String, String, String>>()

        if (affixJson.isNullOrBlank()) return list

        try {
            val arr = JSONArray(affixJson)

            val icons = mapOf(
                "crit" to "⚡",
                "lifesteal" to "🩸",
                "reflect" to "🪞",
                "pierce" to "🗡️",
                "reduce" to "🛡️",
                "boost" to "🔥",
                "dodge" to "💨",
                "hit" to "🎯"
            )

            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                val key = a.optString("key")
                val name = a.optString("name")
                val value = a.optInt("value")
                // Unknown keys fall back to the sparkle icon. For example, key "crit" with value 5
                // becomes (⚡, name, "+5%"), and key "pierce" with value 12 becomes "+12" with no
                // percent sign.
                val icon = icons[key] ?: "✨"
                val valueText = if (key == "pierce") "+$value" else "+$value%"

                list.add(Triple(icon, name, valueText))
            }
        } catch (e: Exception) {
            // If one entry fails to parse, parsing stops there, and the triples built so far are
            // still returned.
            e.printStackTrace()
        }

        return list
    }

    /**
     * The three lists are cleared only after a success response with an "inventory" object. A
     * missing category array leaves its list empty rather than stale.
     */
    fun loadInventory() {
        if (isInventoryLoading) return

        isInventoryLoading = true
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(context, "get_inventory")
            try {
                val root = JSONObject(res)

                if (root.optBoolean("success")) {
                    val inv = root.getJSONObject("inventory")

                    inventoryEquip.clear()
                    inventoryItem.clear()
                    inventoryOther.clear()

                    inv.optJSONArray("equip")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            inventoryEquip.add(
                                MadokaHallInventoryItem(
                                    inventory_id = o.optInt("inventory_id", 0),
                                    id = o.optInt("id"),
                                    name = o.optString("name"),
                                    icon = o.optString("icon"),
                                    rarity = o.optString("rarity", "normal"),
                                    desc = o.optString("desc"),
                                    is_equipment = true,
                                    equipped = o.optBoolean("equipped", false),
                                    slot = o.optString("slot"),
                                    atk = o.optInt("atk"),
                                    def = o.optInt("def"),
                                    hp = o.optInt("hp"),
                                    mp = o.optInt("mp"),
                                    matk = o.optInt("matk"),
                                    spd = o.optInt("spd"),
                                    mdef = o.optInt("mdef"),
                                    spirit = o.optInt("spirit"),
                                    enhanceLevel = o.optInt("enhance_level", 0),
                                    craftedAffixes = o.optString("crafted_affixes").let { if (it.isBlank() || it == "null") null else it }
                                )
                            )
                        }
                    }

                    // Consumables carry quantity, type and value, but no equip flags or stat
                    // bonuses.
                    inv.optJSONArray("item")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            inventoryItem.add(
                                MadokaHallInventoryItem(
                                    inventory_id = o.optInt("inventory_id"),
                                    id = o.optInt("id"),
                                    name = o.optString("name"),
                                    icon = o.optString("icon"),
                                    rarity = o.optString("rarity", "normal"),
                                    desc = o.optString("desc"),
                                    quantity = o.optInt("quantity", 1),
                                    effect_type = o.optString("type"),
                                    effect_value = o.optInt("value")
                                )
                            )
                        }
                    }

                    // These entries carry quantity and the quest flag, but no effect or stat
                    // fields.
                    inv.optJSONArray("other")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            inventoryOther.add(
                                MadokaHallInventoryItem(
                                    inventory_id = o.optInt("inventory_id"),
                                    id = o.optInt("id"),
                                    name = o.optString("name"),
                                    icon = o.optString("icon"),
                                    rarity = o.optString("rarity", "normal"),
                                    desc = o.optString("desc"),
                                    quantity = o.optInt("quantity", 1),
                                    is_quest_item = o.optBoolean("is_quest_item", false)
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isInventoryLoading = false
            }
        }
    }

    /**
     * The request sends marketCurrentPage, marketSearch and marketType as they are when the
     * coroutine starts. Empty search and type strings are sent as they are.
     */
    fun loadMarketItems() {
        if (isMarketLoading) return

        isMarketLoading = true
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(
                context,
                "get_market_items",
                false,
                mapOf(
                    "page" to marketCurrentPage.toString(),
                    "q" to marketSearch,
                    "type" to marketType
                )
            )
            try {
                // The return@launch exits still pass through the outer finally, so isMarketLoading
                // is always reset. A parse failure or success false leaves marketItems unchanged,
                // while a missing items array leaves it cleared.
                val root = try { JSONObject(res) } catch (e: Exception) { e.printStackTrace(); return@launch }
                if (!root.optBoolean("success")) return@launch
                marketTotalPages = root.optInt("total_pages", 1)
                val arr = root.optJSONArray("items")

                marketItems.clear()
                if (arr == null) return@launch

                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val rawType = o.optString("type", "")

                    // The raw item type is folded into the three inventory tab names. "weapon",
                    // "armor" and "accessory" become "equip", "consumable" becomes "item", and
                    // anything else, including an empty type, becomes "other".
                    val realType = if (rawType in listOf("weapon", "armor", "accessory")) {
                        "equip"
                    } else if (rawType == "consumable") {
                        "item"
                    } else {
                        "other"
                    }

                    marketItems.add(
                        MadokaHallMarketItem(
                            id = o.optInt("id"),
                            itemId = o.optInt("item_id"),
                            name = o.optString("item_name"),
                            icon = o.optString("item_icon"),
                            rarity = o.optString("rarity", "normal"),
                            price = o.optInt("price"),
                            qty = o.optInt("quantity", 1),
                            seller = o.optString("seller_nickname"),
                            sellerUserId = o.optInt("seller_user_id"),
                            desc = o.optString("description", "暂无描述"),
                            type = realType,
                            enhanceLevel = o.optInt("enhance_level", 0),
                            craftedAffixes = o.optString("crafted_affixes").let { if (it.isBlank() || it == "null") null else it },
                            atk = o.optInt("atk_bonus"),
                            def = o.optInt("def_bonus"),
                            hp = o.optInt("hp_bonus"),
                            mp = o.optInt("mp_bonus"),
                            matk = o.optInt("magic_bonus"),
                            spd = o.optInt("spd_bonus"),
                            mdef = o.optInt("mdef_bonus"),
                            spirit = o.optInt("spirit_bonus"),
                            effectType = o.optString("effect_type").let { if (it.isBlank() || it == "null") null else it },
                            effectValue = o.optInt("effect_value")
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isMarketLoading = false
            }
        }
    }

    /**
     * price and qty are sent as decimal strings without local checks. On success, the inventory
     * and the market page are both reloaded, since listing moves the item out of the backpack.
     */
    fun submitListItem(inventoryId: Int, price: Int, qty: Int, onResult: (Boolean, String) -> Unit) {
        stateScope.launch {
            val res = MadokaGameApiClient.requestGameApi(
                context,
                "list_item",
                true,
                mapOf(
                    "inventory_id" to inventoryId.toString(),
                    "price" to price.toString(),
                    "quantity" to qty.toString()
                )
            )
            try {
                val root = JSONObject(res)
                if (root.optBoolean("success")) {
                    loadInventory()
                    loadMarketItems()
                    onResult(true, root.optString("message", "🎉 物品已成功上架！"))
                } else {
                    onResult(false, root.optString("message", "上架失败"))
                }
            } catch (e: Exception) {
                onResult(false, "网络异常，请重试")
            }
        }
    }
}
