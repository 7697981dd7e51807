/*
 * Posts a guild chat message, optionally with one image, as an authenticated multipart form and
 * returns the response body text.
 */
package com.dorvaza.stardust_story

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

internal suspend fun sendGuildMessage(
    guildId: Int, content: String, imageFile: File?, context: Context
): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("action", "app_send_guild_message")
            .addFormDataPart("guild_id", guildId.toString())
            .addFormDataPart("content", content)
        imageFile?.let {
            if (it.exists()) {
                val ext = it.extension.lowercase()
                val mime = when (ext) { "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg" }
                // The image is renamed to chat_ plus the current epoch milliseconds and the
                // lowercased extension. Png and webp keep their types, and anything else is
                // labelled image/jpeg.
                builder.addFormDataPart("image", "chat_${System.currentTimeMillis()}.$ext", it.asRequestBody(mime.toMediaTypeOrNull()))
            }
        }
        val request = Request.Builder().url(ApiClient.BASE_URL)
            .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
            .post(builder.build()).build()
        // Any exception returns an empty string without logging, so a failed send leaves no stack
        // trace, unlike the other request helpers.
        ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) { "" }
}
