/*
 * Sends a dango post of the given type and char id as a multipart form with up to three images,
 * and returns the raw response text. It builds its own OkHttpClient for each call instead of using
 * ApiClient.client. That client has a 30-second connect timeout and 60-second write and read
 * timeouts. There is no try/catch, so I/O errors propagate to the caller.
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

internal suspend fun ApiClient.createDangoPost(context: Context, type: String, title: String, content: String, charId: String, images: List<File>): String = withContext(Dispatchers.IO) {
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("action", "cl_dango_create_post")
        .addFormDataPart("type", type)
        .addFormDataPart("title", title)
        .addFormDataPart("content", content)
        .addFormDataPart("char_id", charId)
    images.take(3).forEachIndexed { i, f ->
        val ext = f.extension.lowercase().ifEmpty { "jpg" }
        val mime = when (ext) { "png" -> "image/png"; "webp" -> "image/webp"; "gif" -> "image/gif"; else -> "image/jpeg" }
        // Upload names are rebuilt from the index, so a third file photo.PNG is sent as
        // dango_2.png. Files are not checked for existence before being attached.
        builder.addFormDataPart("images[]", "dango_${i}.${ext}", f.asRequestBody(mime.toMediaTypeOrNull()))
    }
    val req = Request.Builder()
        .url(ApiClient.BASE_URL)
        .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
        .post(builder.build()).build()
    OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
        .newCall(req).execute().use { it.body?.string() ?: "" }
}
