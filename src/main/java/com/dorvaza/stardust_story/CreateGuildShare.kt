/*
 * Posts a share to a guild with an optional single image as a multipart form and returns the raw
 * response text. The request runs on a freshly built OkHttpClient with a 30-second connect timeout
 * and 60-second write and read timeouts. Exceptions are not caught here.
 */
package com.dorvaza.stardust_story

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun ApiClient.createGuildShare(
    context: Context,
    guildId: Int,
    content: String,
    image: File?
): String = withContext(Dispatchers.IO) {
    val builder = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("action", "app_create_guild_share")
        .addFormDataPart("guild_id", guildId.toString())
        .addFormDataPart("content", content)
    
    // With no image, the form carries only the action, guild id and content.
    if (image != null) {
        val mediaType = "image/*".toMediaTypeOrNull()
        builder.addFormDataPart("image", "share_${System.currentTimeMillis()}.jpg", image.asRequestBody(mediaType))
    }
    
    val request = Request.Builder()
        .url(ApiClient.BASE_URL)
        .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
        .post(builder.build())
        .build()
    
    OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
        .newCall(request).execute().use { it.body?.string() ?: "" }
}
