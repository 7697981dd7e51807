/*
 * Sends multipart form posts to one server script, one per kind of upload, each naming its request
 * by an "action" form field. Every function switches to the IO dispatcher, builds the form,
 * attaches a bearer token from ApiClient.getToken(context), runs the call synchronously on
 * ApiClient.client and returns the raw response body as text. Exceptions are caught inside each
 * function and turned into a string result instead of being thrown. Callers must therefore treat
 * an empty string, or the graduation upload's failure JSON, as an error.
 */
package com.dorvaza.stardust_story

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * The emoji is always sent under "avatar". The image part is added only when avatarFile is
 * non-null and exists on disk, so a missing file quietly sends a profile update with the emoji
 * alone.
 */
suspend fun updateProfile(nickname: String, signature: String, avatarEmoji: String, avatarFile: File?, context: Context): String {
    return withContext(Dispatchers.IO) {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "update_profile")
                .addFormDataPart("nickname", nickname)
                .addFormDataPart("signature", signature)
                .addFormDataPart("avatar", avatarEmoji)

            // 如果传入了用户选中的图片，加入请求体
            if (avatarFile != null && avatarFile.exists()) {
                // 判断文件类型
                val ext = avatarFile.extension.lowercase()
                // Only the extension "png" maps to image/png. Any other extension, such as "webp"
                // or "gif", is labeled image/jpeg.
                val mime = if (ext == "png") "image/png" else "image/jpeg"
                val requestBody = avatarFile.asRequestBody(mime.toMediaTypeOrNull())

                // 取一个独特的文件名
                val fileName = "avatar_${System.currentTimeMillis()}.${ext}"
                // The part name is "avatar_file", and the file name takes the form
                // avatar_<millis>.<ext>, so repeated uploads get distinct names.
                builder.addPart(MultipartBody.Part.createFormData("avatar_file", fileName, requestBody))
            }

            val request = Request.Builder().url(ApiClient.BASE_URL).header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()
            // execute() blocks, which is why the work runs on Dispatchers.IO. use closes the
            // response, and a null body yields "".
            ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) { e.printStackTrace(); "" }
    }
}

/**
 * Unlike updateProfile, this does not check that the file exists. A missing file throws inside the
 * try and returns "".
 */
suspend fun uploadCustomProfileBg(file: File, context: Context): String {
    return withContext(Dispatchers.IO) {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("action", "upload_profile_bg")
            val ext = file.extension.lowercase()
            val mime = if (ext == "png") "image/png" else "image/jpeg"
            val requestBody = file.asRequestBody(mime.toMediaTypeOrNull())
            val fileName = "bg_${System.currentTimeMillis()}.${ext}"

            builder.addPart(MultipartBody.Part.createFormData("bg_image", fileName, requestBody))
            val request = Request.Builder().url(ApiClient.BASE_URL).header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()
            ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) { e.printStackTrace(); "" }
    }
}

/**
 * On any exception this returns a fixed JSON with success false instead of "", so callers can
 * parse it like a server reply.
 */
suspend fun uploadGraduation(message: String, image: File, context: Context): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("action", "cl_graduation_upload")
            .addFormDataPart("message", message)
        // A file with no extension becomes "jpg", which gives the name grad.jpg and the type
        // image/jpeg.
        val ext = image.extension.lowercase().ifEmpty { "jpg" }
        val mime = if (ext == "png") "image/png" else "image/jpeg"
        builder.addPart(MultipartBody.Part.createFormData("image", "grad.$ext", image.asRequestBody(mime.toMediaTypeOrNull())))
        ApiClient.client.newCall(Request.Builder().url(ApiClient.BASE_URL).header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) { """{"success":false,"message":"网络异常"}""" }
}

suspend fun uploadGuildIcon(guildId: Int, file: File, context: Context): String {
    return withContext(Dispatchers.IO) {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_guild_icon")
                .addFormDataPart("guild_id", guildId.toString())

            val ext = file.extension.lowercase()
            val mime = if (ext == "png") "image/png" else "image/jpeg"
            // The file keeps its own name here rather than a timestamped one.
            builder.addFormDataPart("icon_file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))

            val request = Request.Builder().url(ApiClient.BASE_URL).header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()
            // The catch below returns "" without printing the exception.
            ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) { "" }
    }
}


object ApiClient {
    // 系统属性 stardust.server（如 http://127.0.0.1:8080）可把所有服务器地址指向本机
    val SERVER: String? get() = System.getProperty("stardust.server")
    val BASE_URL get() = (SERVER ?: "http://www.app-server.example") + "/app_api.php"
    // 应用 Context，由 StardustStoryApp 设置，供没有 Context 参数的请求（gdRepo、PublishNetwork）取 token
    lateinit var appContext: Context

    // 网络请求客户端，支持设置超时时间
    val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS) // 连接超时15秒
            .readTimeout(15, TimeUnit.SECONDS)    // 读取超时15秒
            .build()
    }

    // 从本地偏好设置获取用户Token
    fun getToken(context: Context): String {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getString("user_token", "") ?: ""
    }

    // 保存用户Token到本地偏好设置
    fun saveToken(context: Context, token: String, rememberMe: Boolean) {
        if (rememberMe) {
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            prefs.edit().putString("user_token", token).apply()
        }
    }

    // 清除本地保存的用户Token
    fun clearToken(context: Context) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().remove("user_token").apply()
    }

    // 保存或清除登录信息到本地偏好设置
    fun saveLoginInfo(context: Context, username: String, password: String, rememberMe: Boolean) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        if (rememberMe) {
            prefs.edit().putString("saved_username", username).putString("saved_password", password).apply()
        } else {
            prefs.edit().remove("saved_username").remove("saved_password").apply()
        }
    }

    // 从本地获取保存的用户名
    fun getSavedUsername(context: Context): String {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getString("saved_username", "") ?: ""
    }

    // 从本地获取保存的密码
    fun getSavedPassword(context: Context): String {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getString("saved_password", "") ?: ""
    }

    // 异步POST请求
    suspend fun post(context: Context, params: Map<String, String>, needAuth: Boolean = true): String = withContext(Dispatchers.IO) {
        val formBuilder = FormBody.Builder()
        params.forEach { (key, value) -> formBuilder.add(key, value) }
        if (needAuth) {
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            formBuilder.add("token", token)
        }
        val request = Request.Builder().url(BASE_URL).post(formBuilder.build()).build()
        client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
    }

    // 异步GET请求
    suspend fun get(context: Context, action: String, needAuth: Boolean = true): String = withContext(Dispatchers.IO) {
        var url = "$BASE_URL?action=" + URLEncoder.encode(action, "UTF-8")
        if (needAuth) {
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            url += "&token=" + URLEncoder.encode(token, "UTF-8")
        }
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
    }

    // --- 兼容旧接口 ---

    // 旧接口：获取帖子评论列表（固定参数）
    suspend fun getPostComments(context: Context, postId: Int): String {
        return post(context, mapOf("action" to "get_post_comments", "post_id" to postId.toString()))
    }

    // 旧接口：添加帖子评论（带来源类型和父评论ID）
    suspend fun addPostComment(context: Context, postId: Int, content: String, parentId: Int?, sourceType: String = "posts"): String {
        val params = mutableMapOf(
            "action" to "add_post_comment",
            "post_id" to postId.toString(),
            "source_type" to sourceType,
            "content" to content
        )
        if (parentId != null && parentId != 0) params["parent_id"] = parentId.toString()
        return post(context, params)
    }

    // --- 新版评论系统（分页） ---

    // 新版接口：获取帖子评论，支持分页
    suspend fun getPostComments(context: Context, postId: Int, page: Int = 1, pageSize: Int = 10): String {
        return post(context, mapOf(
            "action" to "get_post_comments",
            "post_id" to postId.toString(),
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        ))
    }

    // 获取主评论列表（跨组件通用别名）
    suspend fun getMainComments(context: Context, postId: Int, page: Int, pageSize: Int = 10): String {
        return getPostComments(context, postId, page, pageSize)
    }

    // 获取子评论列表，限定父评论ID和分页
    suspend fun getSubComments(context: Context, postId: Int, parentId: Int, page: Int, pageSize: Int = 10): String {
        return post(context, mapOf("action" to "get_post_comments", "post_id" to postId.toString(), "parent_id" to parentId.toString(), "page" to page.toString(), "page_size" to pageSize.toString()))
    }

    // 获取可用表情列表
    suspend fun getEmojis(context: Context): String = get(context, "get_emojis", false)
    // --- 帖子/社交交互接口 ---

    // 按 id 获取一篇帖子（只知道 id 时打开详情用），字段与动态流相同
    suspend fun getPostDetail(context: Context, postId: Int, sourceType: String): String {
        return post(context, mapOf("action" to "get_post_detail", "post_id" to postId.toString(), "source_type" to sourceType))
    }

    // 点赞/取消点赞操作
    suspend fun toggleLike(context: Context, postId: Int): String {
        return post(context, mapOf("action" to "toggle_like", "post_id" to postId.toString()))
    }

    // 获取好友/关注列表
    suspend fun getFriendList(context: Context, type: String): String {
        return post(context, mapOf("action" to "friend_list", "type" to type))
    }

    // 关注/取消关注某用户
    suspend fun toggleFollow(context: Context, targetId: Int): String {
        return post(context, mapOf("action" to "toggle_follow", "target_id" to targetId.toString()))
    }

    // 获取个人主页统计数据（关注数等）
    suspend fun getMeStats(context: Context): String {
        return get(context, "me_stats")
    }

    // --- 通知消息接口 ---

    // 获取通知列表
    suspend fun getNotifications(context: Context, page: Int = 1): String {
        return post(context, mapOf("action" to "get_notifications", "page" to page.toString()))
    }

    // 检查未读消息数量
    suspend fun checkUnread(context: Context): String {
        return get(context, "check_unread")
    }

    // 标记所有通知为已读
    suspend fun markAllRead(context: Context): String {
        return post(context, mapOf("action" to "mark_all_read"))
    }

    // --- 灵动通知微闪烁接口 ---

    // 获取指定类型的通知列表
    suspend fun getNotifications(context: Context, page: Int = 1, type: String = "all"): String {
        return post(context, mapOf(
            "action" to "get_notifications",
            "page" to page.toString(),
            "type" to type
        ))
    }

    // 获取最新通知
    suspend fun getLatestNotification(context: Context): String {
        return post(context, mapOf("action" to "get_latest_notification"))
    }

    // --- 社区与收藏接口 ---

    // 获取社区动态流
    suspend fun getCommunityFeed(context: Context, community: String, topic: String, page: Int = 1): String {
        return post(context, mapOf("action" to "get_community_feed", "community" to community, "topic" to topic, "page" to page.toString()))
    }

    // 获取星之梦帖子列表（sort: newest 最新 / hot 最热）
    suspend fun getYumemiFeed(context: Context, sort: String, page: Int = 1): String {
        return post(context, mapOf("action" to "get_community_feed", "community" to "planetaria", "topic" to "", "sort" to sort, "page" to page.toString()))
    }

    // 获取社区话题列表
    suspend fun getCommunityTopics(context: Context, community: String): String {
        return post(context, mapOf("action" to "get_community_topics", "community" to community))
    }

    // 收藏/取消收藏帖子
    suspend fun toggleFavorite(context: Context, postId: Int): String {
        return post(context, mapOf("action" to "toggle_favorite", "post_id" to postId.toString()))
    }

    // 获取我的收藏列表
    suspend fun getMyFavorites(context: Context, page: Int = 1): String {
        return post(context, mapOf("action" to "get_my_favorites", "page" to page.toString()))
    }

    // --- 阅读/作品相关接口 ---

    // 获取小说/漫画详情
    suspend fun getNovelDetail(context: Context, novelId: Int): String {
        return post(context, mapOf("action" to "get_novel_detail", "novel_id" to novelId.toString()))
    }

    // 获取小说/漫画章节内容
    suspend fun getNovelChapter(context: Context, novelId: Int, chapterId: Int): String {
        return post(context, mapOf("action" to "get_novel_chapter", "novel_id" to novelId.toString(), "chapter_id" to chapterId.toString()))
    }

    // 收藏/取消收藏小说
    suspend fun toggleNovelFavorite(context: Context, novelId: Int): String {
        return post(context, mapOf("action" to "toggle_novel_favorite", "novel_id" to novelId.toString()))
    }

    // 上报阅读进度到历史记录
    suspend fun reportReadProgress(context: Context, novelId: Int, chapterId: Int): String {
        return post(context, mapOf("action" to "report_read_progress", "novel_id" to novelId.toString(), "chapter_id" to chapterId.toString()))
    }

    // 搜索小说
    suspend fun searchNovel(context: Context, keyword: String, page: Int = 1): String {
        return post(context, mapOf("action" to "search_novel", "keyword" to keyword, "page" to page.toString()))
    }

    // 发布小说/章节，支持完结标记
    suspend fun publishNovel(
        context: Context,
        type: String, // "novel" 或 "comic"
        mode: String, // "new" 或 "addChapter"
        category: String,
        title: String,
        description: String,
        content: String,
        coverEmoji: String,
        coverGradient: String,
        novelId: Int = 0,
        chapterTitle: String = "",
        coverFile: File? = null,
        workImages: List<File> = emptyList(),
        isComplete: Boolean = false // === 灵动功能：完结标记 ===
    ): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=publish_novel"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")

            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", encodedToken).addFormDataPart("type", type)
                .addFormDataPart("mode", mode).addFormDataPart("category", category)
                .addFormDataPart("title", title).addFormDataPart("description", description)
                .addFormDataPart("content", content).addFormDataPart("cover_emoji", coverEmoji)
                .addFormDataPart("cover_gradient", coverGradient).addFormDataPart("novel_id", novelId.toString())
                .addFormDataPart("chapter_title", chapterTitle)
                .addFormDataPart("is_complete", if (isComplete) "1" else "0") // === 灵动：随包提交完结状态 ===

            // 封面上传
            coverFile?.let {
                val mimeType = when (it.extension.lowercase()) { "png" -> "image/png"; "webp" -> "image/webp"; "gif" -> "image/gif"; else -> "image/jpeg" }
                builder.addFormDataPart("cover_file", it.name, it.asRequestBody(mimeType.toMediaTypeOrNull()))
            }
            // 漫画分镜批量上传
            workImages.forEachIndexed { index, file ->
                val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "webp" -> "image/webp"; "gif" -> "image/gif"; else -> "image/jpeg" }
                builder.addFormDataPart("work_files[${index}]", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull()))
            }

            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 添加小说点评/评分
    suspend fun addNovelReview(context: Context, novelId: Int, rating: Int, content: String): String {
        return post(context, mapOf("action" to "add_novel_review", "novel_id" to novelId.toString(), "rating" to rating.toString(), "content" to content))
    }

    // 获取我的创作系列列表
    suspend fun getMyNovelSeries(context: Context, type: String): String {
        return post(context, mapOf("action" to "get_my_novel_series", "type" to type))
    }

    // 获取我收藏的小说列表
    suspend fun getMyNovelFavorites(context: Context): String {
        return post(context, mapOf("action" to "get_my_novel_favorites"))
    }

    // 获取瀑布流数据（小说/漫画 排行榜）
    suspend fun getNovelData(context: Context, type: String = "novel", rankType: String = "hot", category: String = "全部"): String {
        return post(context, mapOf("action" to "get_novel_data", "type" to type, "rank_type" to rankType, "category" to category), false)
    }

    // --- 发帖接口 ---

    // 社区发布动态帖子
    suspend fun createDynamicPost(context: Context, title: String, content: String, topic: String, images: List<File> = emptyList()): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=create_post"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken).addFormDataPart("title", title).addFormDataPart("content", content).addFormDataPart("community", "动态").addFormDataPart("topic", topic)
            images.forEachIndexed { index, file -> val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }; builder.addFormDataPart("images[$index]", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull())) }
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 发布角色专属投稿
    suspend fun createCharacterPost(context: Context, characterId: Int, title: String, content: String, images: List<File> = emptyList()): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=create_post"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken).addFormDataPart("community", "角色专属投稿").addFormDataPart("character_id", characterId.toString()).addFormDataPart("title", title).addFormDataPart("content", content).addFormDataPart("topic", "角色专属")
            images.forEachIndexed { index, file -> val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }; builder.addFormDataPart("images[$index]", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull())) }
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 发布团子影院或图游记录
    suspend fun createDangoPost(context: Context, type: String, title: String, content: String, charId: String, images: List<File>): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=create_post"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken).addFormDataPart("community", type).addFormDataPart("title", title).addFormDataPart("content", content)
            val parsedCharId = charId.toIntOrNull()
            if (parsedCharId != null) builder.addFormDataPart("character_id", parsedCharId.toString())
            images.forEachIndexed { index, file -> val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }; builder.addFormDataPart("images[$index]", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull())) }
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 发布同人展 (图文)
    suspend fun publishDoujinWork(context: Context, params: Map<String, String>, cover: File? = null, images: List<File> = emptyList()): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=publish_doujin_work"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken)
            params.forEach { (key, value) -> builder.addFormDataPart(key, value) }
            cover?.let { file -> val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }; builder.addFormDataPart("cover_file", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull())) }
            images.forEachIndexed { index, file -> val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }; builder.addFormDataPart("work_files[$index]", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull())) }
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 获取我发布的同人展列表
    suspend fun getMyWorks(context: Context, page: Int = 1): String {
        return post(context, mapOf("action" to "get_my_works", "page" to page.toString()))
    }

    // --- 联系与消息私信接口 ---

    // 获取未读消息汇总数量
    suspend fun getUnreadMessageCount(context: Context): String {
        return post(context, mapOf("action" to "get_unread_message_count"))
    }

    // 获取会话列表
    suspend fun getConversations(context: Context): String {
        return post(context, mapOf("action" to "get_conversations"))
    }

    // 获取特定聊天对象的消息列表
    suspend fun getMessages(context: Context, targetId: Int): String {
        return post(context, mapOf("action" to "get_messages", "target_id" to targetId.toString()))
    }

    // 发送私信消息
    suspend fun sendMessage(context: Context, receiverId: Int, content: String, imageFile: File? = null): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=send_message"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken).addFormDataPart("receiver_id", receiverId.toString()).addFormDataPart("content", content)
            imageFile?.let { file -> val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }; builder.addFormDataPart("image", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull())) }
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 获取互动用户名片信息
    suspend fun getUserCardInfo(context: Context, targetId: Int): String {
        return post(context, mapOf("action" to "get_user_card_info", "target_id" to targetId.toString()))
    }

    // --- 隐私与屏蔽设置接口 ---

    // 拉黑/取消拉黑
    suspend fun toggleBlock(context: Context, targetId: Int): String {
        return post(context, mapOf("action" to "toggle_block", "target_id" to targetId.toString()))
    }

    // 获取屏蔽名单
    suspend fun getBlocks(context: Context): String {
        return post(context, mapOf("action" to "get_blocks"))
    }

    // --- 个人主页统计接口 ---

    // 获取我发布的评论回复列表
    suspend fun getMyComments(context: Context, page: Int = 1): String {
        return post(context, mapOf("action" to "get_my_comments", "page" to page.toString()))
    }

    // --- 工坊道具与赠送接口 ---

    // 获取背包物品列表
    suspend fun getItemList(context: Context): String {
        return post(context, mapOf("action" to "item_list"))
    }

    // 使用指定道具
    suspend fun useItem(context: Context, itemId: Int): String {
        return post(context, mapOf("action" to "use_item", "item_id" to itemId.toString()))
    }

    // 丢弃背包物品
    suspend fun discardItem(context: Context, itemId: Int): String {
        return post(context, mapOf("action" to "discard_item", "item_id" to itemId.toString()))
    }

    // 赠送道具给好友
    suspend fun giftItem(context: Context, itemId: Int, friendId: Int): String {
        return post(context, mapOf("action" to "gift_item", "item_id" to itemId.toString(), "friend_id" to friendId.toString()))
    }

    // --- 个人签到接口 ---

    // 获取签到积分状态
    suspend fun getSignStatus(context: Context): String {
        return post(context, mapOf("action" to "app_get_sign_status"))
    }

    // 执行每日签到
    suspend fun doSign(context: Context): String {
        return post(context, mapOf("action" to "app_do_sign"))
    }

    // --- 个人个性化设置 ---

    // 更新个人资料
    suspend fun updateProfile(context: Context, nickname: String, signature: String, avatarEmoji: String, avatarFile: File? = null): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=update_profile"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken).addFormDataPart("nickname", nickname).addFormDataPart("signature", signature).addFormDataPart("avatar_emoji", avatarEmoji)
            avatarFile?.let { file ->
                val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }
                builder.addFormDataPart("avatar_file", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull()))
            }
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 设置是否开启系统通知
    fun saveNotificationSetting(context: Context, isEnabled: Boolean) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("system_notification_enabled", isEnabled).apply()
    }

    // 提取通知开关设置
    fun getNotificationSetting(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("system_notification_enabled", true)
    }

    // 切换归属社区
    suspend fun changeCommunity(context: Context, newCommunity: String): String {
        return post(context, mapOf("action" to "change_community", "community" to newCommunity))
    }

    // --- 账号与信息安全管理接口 ---

    // 查询是否存在社区变更等待截止期
    suspend fun getTransferStatus(context: Context): String {
        return post(context, mapOf("action" to "get_transfer_status"))
    }

    // 支持使用道具的社区变更申请
    suspend fun changeCommunity(context: Context, newCommunity: String, useItemId: Int = 0): String {
        val params = mutableMapOf("action" to "change_community", "community" to newCommunity)
        if (useItemId > 0) params["use_item_id"] = useItemId.toString()
        return post(context, params)
    }

    // 安全校验后修改密码
    suspend fun changePassword(context: Context, oldPwd: String, newPwd: String): String {
        return post(context, mapOf("action" to "change_password", "old_password" to oldPwd, "new_password" to newPwd))
    }

    // 安全校验后修改邮箱
    suspend fun changeEmail(context: Context, newEmail: String): String {
        return post(context, mapOf("action" to "change_email", "new_email" to newEmail))
    }

    // 注销账号
    suspend fun deleteAccount(context: Context, password: String): String {
        return post(context, mapOf("action" to "delete_account", "password" to password))
    }

    // 获取分发区域公告
    suspend fun getAnnouncements(context: Context, type: String): String {
        return post(context, mapOf("action" to "get_announcements", "type" to type))
    }

    // --- 主页背景壁纸适配 ---

    // 变更主页背景预设
    suspend fun updateProfileBg(context: Context, bg: String): String {
        return post(context, mapOf("action" to "update_profile_bg", "profile_bg" to bg))
    }

    // 上传自定义主页背景
    suspend fun uploadCustomProfileBg(context: Context, file: File): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=update_profile_bg"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""

            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", encodedToken)
                .addFormDataPart("profile_bg", "custom")

            val mimeType = when (file.extension.lowercase()) {
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
            builder.addFormDataPart("custom_bg", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull()))

            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // --- 工坊扩展功能区 ---

    // 获取收藏图鉴与进度状态
    suspend fun getCollectionStatus(context: Context): String {
        return post(context, mapOf("action" to "get_collection_status"))
    }

    // 获取成就记录
    suspend fun getAchievements(context: Context): String {
        return post(context, mapOf("action" to "get_achievements"))
    }

    // 全局检索网站内容
    suspend fun globalSearch(context: Context, keyword: String): String {
        return post(context, mapOf("action" to "global_search", "keyword" to keyword))
    }

    // 获取当前我加入的行会列表
    suspend fun getMyGuilds(context: Context): String {
        return post(context, mapOf("action" to "my_guild_list"))
    }

    // 拉取全站行会目录
    suspend fun getGuildSquare(context: Context, keyword: String = ""): String {
        return post(context, mapOf("action" to "guild_square_list", "keyword" to keyword))
    }

    // 创建专属行会组织
    suspend fun createGuild(context: Context, name: String, desc: String, icon: String): String {
        // 行会简介的参数名为 description
        return post(context, mapOf("action" to "create_guild", "name" to name, "description" to desc, "icon" to icon))
    }

    // 申请或直接加入行会
    suspend fun joinGuild(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "join_guild", "guild_id" to guildId.toString()))
    }

    // 拉取具体行会的文档、福利与成员详情
    suspend fun getGuildDetail(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "guild_detail_data", "guild_id" to guildId.toString()))
    }

    // 会员团体中执行集体打卡签到
    suspend fun doGuildSign(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "app_guild_do_sign", "guild_id" to guildId.toString()))
    }

    // 获取我保存的个人碎片化点数
    suspend fun getFragmentCount(context: Context): String {
        return post(context, mapOf("action" to "get_fragment_count"))
    }

    // 执行行会抽奖
    suspend fun doGuildLottery(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "guild_lottery", "guild_id" to guildId.toString()))
    }

    // 拉取全网所有可抽取道具池
    suspend fun getLotteryPool(context: Context): String {
        return post(context, mapOf("action" to "get_lottery_pool"))
    }

    // 将碎片兑换为行会能量
    suspend fun exchangeGuildEnergy(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "app_guild_exchange_energy", "guild_id" to guildId.toString()))
    }

    // --- 行会高级管理功能 ---

    // 拉取指定拥有者或管理员视角的全量审批请求与统计
    suspend fun getGuildManageData(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "get_guild_manage_data", "guild_id" to guildId.toString()))
    }

    // 处理申请（通过或驳回）
    suspend fun handleGuildApp(context: Context, guildId: Int, appId: Int, actionType: String): String {
        return post(context, mapOf("action" to "handle_guild_app", "guild_id" to guildId.toString(), "app_id" to appId.toString(), "action_type" to actionType))
    }

    // 更新行会公开展示门面（名称或宣言简介）
    suspend fun updateGuildInfo(context: Context, guildId: Int, name: String, desc: String): String {
        return post(context, mapOf("action" to "update_guild_info", "guild_id" to guildId.toString(), "name" to name, "description" to desc))
    }

    // 任免职或移除账号权利
    suspend fun manageGuildMember(context: Context, guildId: Int, targetId: Int, operation: String): String {
        return post(context, mapOf("action" to "manage_guild_member", "guild_id" to guildId.toString(), "target_id" to targetId.toString(), "operation" to operation))
    }

    // 发布行会公告
    suspend fun publishGuildAnn(context: Context, guildId: Int, content: String): String {
        return post(context, mapOf("action" to "publish_guild_ann", "guild_id" to guildId.toString(), "content" to content))
    }

    // 解散行会
    suspend fun dissolveGuild(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "dissolve_guild", "guild_id" to guildId.toString()))
    }

    // 上传行会图标
    suspend fun uploadGuildIcon(context: Context, guildId: Int, file: File): String {
        return withContext(Dispatchers.IO) {
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录，请先登录账号"}"""
            val encodedToken = java.net.URLEncoder.encode(token, "UTF-8")
            val url = "${BASE_URL}?action=upload_guild_icon"
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("guild_id", guildId.toString())
                .addFormDataPart("token", encodedToken)
            val imageMediaType = when (file.extension.lowercase()) {
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }.toMediaTypeOrNull()
            builder.addFormDataPart("icon_file", file.name, file.asRequestBody(imageMediaType))
            val request = okhttp3.Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }
    // --- 行会聊天室功能 ---

    suspend fun getGuildMessages(context: Context, guildId: Int): String {
        return post(context, mapOf("action" to "get_guild_messages", "guild_id" to guildId.toString()))
    }

    suspend fun sendGuildMessage(context: Context, guildId: Int, content: String, imageFile: File? = null): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=send_guild_message"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = URLEncoder.encode(token, "UTF-8")

            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", encodedToken)
                .addFormDataPart("guild_id", guildId.toString())
                .addFormDataPart("content", content)

            imageFile?.let { file ->
                val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }
                builder.addFormDataPart("image", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull()))
            }
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // --- 行会分享 (支持图片) ---

    suspend fun createGuildShare(context: Context, guildId: Int, content: String, image: File): String {
        return withContext(Dispatchers.IO) {
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录，请先登录账号"}"""
            val encodedToken = java.net.URLEncoder.encode(token, "UTF-8")
            val url = "${BASE_URL}?action=create_guild_share"

            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("guild_id", guildId.toString())
                .addFormDataPart("token", encodedToken)
                .addFormDataPart("content", content)

            val fileBody = image.asRequestBody("image/webp".toMediaTypeOrNull())
            builder.addFormDataPart("image", image.name, fileBody)

            val request = okhttp3.Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // --- 行会分享评论接口 ---
    suspend fun getGuildShareComments(context: Context, shareId: Int, parentId: Int = 0, page: Int = 1): String {
        return withContext(Dispatchers.IO) {
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录，请先登录账号"}"""
            val encodedToken = java.net.URLEncoder.encode(token, "UTF-8")
            val url = "${BASE_URL}?action=get_guild_share_comments&main_id=$shareId&parent_id=$parentId&page=$page&page_size=10&token=$encodedToken"
            val request = okhttp3.Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    suspend fun addGuildShareComment(context: Context, shareId: Int, content: String, parentId: Int?): String {
        return withContext(Dispatchers.IO) {
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录，请先登录账号"}"""
            val encodedToken = java.net.URLEncoder.encode(token, "UTF-8")
            val url = "${BASE_URL}?action=add_guild_share_comment"
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("main_id", shareId.toString())
                .addFormDataPart("token", encodedToken)
                .addFormDataPart("content", content)
            if (parentId != null && parentId != 0) {
                builder.addFormDataPart("parent_id", parentId.toString())
            }
            val request = okhttp3.Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 获取社区热门帖子流
    suspend fun getCommunityHotPosts(context: Context, community: String, limit: Int = 10): String {
        return post(context, mapOf("action" to "get_community_hot_posts", "community" to community, "limit" to limit.toString()))
    }

    // 获取 madoka 动态流
    suspend fun getMadokaFeed(context: Context, sortType: String = "newest", page: Int = 1, limit: Int = 10): String {
        return post(context, mapOf("action" to "madoka_feed", "sort_type" to sortType, "page" to page.toString(), "limit" to limit.toString()))
    }

    // 获取竞技赛季及擂台列表
    suspend fun getMadokaBattleList(context: Context, category: String, sortType: String, page: Int = 1, limit: Int = 10): String {
        return post(context, mapOf("action" to "madoka_battle_list", "category" to category, "sort_type" to sortType, "page" to page.toString(), "limit" to limit.toString()))
    }

    // 给赛季作品一键投票点赞
    suspend fun toggleMadokaBattleLike(context: Context, postId: Int): String {
        return post(context, mapOf("action" to "madoka_battle_toggle_like", "post_id" to postId.toString()))
    }

    // 提交多图赛季参赛作品
    suspend fun createMadokaBattlePost(context: Context, title: String, content: String, category: String, images: List<java.io.File> = emptyList()): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=madoka_battle_create"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = java.net.URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken).addFormDataPart("title", title).addFormDataPart("content", content).addFormDataPart("category", category)
            images.forEachIndexed { index, file ->
                val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }
                builder.addFormDataPart("images[$index]", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull()))
            }
            val request = okhttp3.Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 发布训练笔记文章
    suspend fun createStageNote(context: Context, tag: String, title: String, content: String, images: List<java.io.File>): String {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL?action=create_stage_note"
            val token = getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "未登录"}"""
            val encodedToken = java.net.URLEncoder.encode(token, "UTF-8")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", encodedToken).addFormDataPart("tag", tag).addFormDataPart("title", title).addFormDataPart("content", content)
            images.forEachIndexed { index, file ->
                val mimeType = when (file.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }
                builder.addFormDataPart("images[$index]", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull()))
            }
            val request = okhttp3.Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 判断我是否已拉黑对方，出错时视为未拉黑
    suspend fun isBlockedByMe(context: Context, targetId: Int): Boolean {
        if (targetId <= 0) return false
        return try {
            val res = ApiClient.post(context, mapOf("action" to "check_block", "target_id" to targetId.toString()))
            JSONObject(res).optJSONObject("data")?.optBoolean("blocked", false) ?: false
        } catch (e: Exception) { false }
    }

    suspend fun uploadGraduation(context: Context, message: String, image: File?): String {
        return withContext(Dispatchers.IO) {
            val token = ApiClient.getToken(context).trim()
            if (token.isEmpty()) return@withContext """{"success": false, "msg": "登录已过期"}"""
            val encodedToken = java.net.URLEncoder.encode(token, "UTF-8")
            val url = "$BASE_URL?action=upload_graduation"

            val reqBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", encodedToken)
                .addFormDataPart("message", message)

            image?.let {
                val mimeType = when (it.extension.lowercase()) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }
                reqBuilder.addFormDataPart("image", it.name, it.asRequestBody(mimeType.toMediaTypeOrNull()))
            }

            val req = okhttp3.Request.Builder().url(url).post(reqBuilder.build()).build()
            client.newCall(req).execute().use { response -> response.body?.string() ?: """{"success":false,"msg":"网络请求失败"}""" }
        }
    }

    // 检查应用更新
    suspend fun checkAppUpdate(context: Context): String {
        return post(context, mapOf("action" to "check_app_update"), false)
    }

    // 下载安装包并回报进度
    suspend fun downloadApk(context: Context, url: String, onProgress: (Int) -> Unit): java.io.File = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()

        // 下载目标文件，作为返回值
        val destFile = java.io.File(context.cacheDir, "stardust_update.apk")

        response.body?.let { body ->
            val total = body.contentLength()
            var current = 0L
            val input = body.byteStream()
            val output = java.io.FileOutputStream(destFile)
            val buffer = ByteArray(8192)
            var len: Int

            while (input.read(buffer).also { len = it } != -1) {
                output.write(buffer, 0, len)
                current += len
                if (total > 0) {
                    val progress = (current * 100 / total).toInt()
                    withContext(Dispatchers.Main) { onProgress(progress) }
                }
            }
            output.flush()
            output.close()
            input.close()
        }

        // 此处自动隐式返回上面新建的 destFile
        destFile
    }
}
