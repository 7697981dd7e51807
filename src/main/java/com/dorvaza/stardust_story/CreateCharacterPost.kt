/*
 * Uploads a post for a character as a multipart form through ApiClient.client and returns the
 * server's raw reply text. Text fields are added first, then up to four image files. Any exception
 * while building or sending is printed and becomes an empty string. Callers therefore see a
 * failure the same way as an empty body.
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

internal suspend fun ApiClient.createCharacterPost(
    context: Context, characterId: Int, title: String, content: String, images: List<File>
): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("action", "madoka_create_post")
        builder.addFormDataPart("character_id", characterId.toString())
        builder.addFormDataPart("title", title)
        builder.addFormDataPart("content", content)
        // The four-item cap is applied before the existence check. If five files are passed and
        // the second is missing, only three images are sent.
        images.take(4).forEach { file ->
            if (file.exists()) {
                val ext = file.extension.lowercase()
                // Any extension other than png or webp, including none, is labelled image/jpeg.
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
