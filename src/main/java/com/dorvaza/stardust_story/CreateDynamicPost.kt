/*
 * Creates a dynamic post under a topic, with a title, content and up to nine image files. It is
 * sent as a multipart form through ApiClient.client with the stored bearer token. The body text is
 * returned, and any exception is printed and yields an empty string.
 */
package com.dorvaza.stardust_story

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun ApiClient.createDynamicPost(
    context: Context, title: String, content: String, topic: String, images: List<File>
): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("action", "create_dynamic_post")
        builder.addFormDataPart("title", title)
        builder.addFormDataPart("content", content)
        builder.addFormDataPart("topic", topic)
        // The nine-item cap comes before the existence check. Missing files lower the image count
        // rather than letting later list entries in.
        images.take(9).forEach { file ->
            if (file.exists()) {
                val ext = file.extension.lowercase()
                // Only png and webp keep their own types; every other extension is sent as
                // image/jpeg under the original file name.
                val mime = when (ext) { "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg" }
                builder.addFormDataPart("images[]", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
            }
        }
        val request = Request.Builder().url(ApiClient.BASE_URL)
            .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
            .post(builder.build()).build()
        ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) { e.printStackTrace(); "" }
}
