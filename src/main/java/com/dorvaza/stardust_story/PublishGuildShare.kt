/*
 * Publishes a guild share by copying the selected image, if any, to a cache file on the IO
 * dispatcher and sending it with the text through ApiClient.createGuildShare. The reply is read as
 * JSON. A true "success" field shows the server's message and calls onSuccess. Any other reply,
 * and any exception, is reported in a toast instead. isPublishing is set back to false whatever
 * the outcome.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun publishGuildShare(
    guildId: Int,
    context: Context,
    onSuccess: () -> Unit,
    selectedImage: MutableState<Uri?>,
    content: MutableState<String>,
    isPublishing: MutableState<Boolean>,
) {
    try {
        // 1. 处理图片：如果有图片，就在 IO 线程转换成缓存文件
        val imageFile: File? = selectedImage.value?.let { uri ->
            withContext(Dispatchers.IO) { copyUriToCache(context, uri, "guild_share_${System.currentTimeMillis()}.jpg") }
        }

        Log.d(
            "GuildShare",
            "guildId=$guildId, content.length=${content.value.length}, fileSize=${imageFile?.length() ?: 0L}"
        )
        val response = ApiClient.createGuildShare(
            context = context,
            guildId = guildId,
            content = content.value,
            image = imageFile
        )
        Log.d("GuildShare", "response=$response")

        // JSONObject throws on a body that is not JSON, so such a reply ends in the catch block
        // and its parse message is shown.
        val jsonObject = JSONObject(response)

        // optBoolean returns false when the field is missing, so a reply without "success" counts
        // as a failure.
        if (jsonObject.optBoolean("success")) {
            Toast.makeText(
                context,
                jsonObject.optString("message", "发布成功"),
                Toast.LENGTH_SHORT
            ).show()
            onSuccess()
        } else {
            val msg = jsonObject.optString("message", "发布失败")
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // 报错时显示具体原因，没有消息时显示异常类名
        val msg = e.message ?: e.javaClass.simpleName
        Toast.makeText(context, "网络异常: $msg", Toast.LENGTH_LONG).show()
    } finally {
        isPublishing.value = false
    }
}
