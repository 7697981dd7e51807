/*
 * Uploads a multipart form built from the caller's fields plus an optional cover and up to four
 * images, always authenticated with the stored token. It returns the response body text, or an
 * empty string on any exception.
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

/**
 * 发布同人作品（多表单、多图上传）
 */
internal suspend fun publishDoujinWork(
    params: Map<String, String>,
    cover: File?,
    images: List<File>,
    context: Context
): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in params) {
            builder.addFormDataPart(key, value)
        }
        cover?.let {
            if (it.exists()) {
                val ext = it.extension.lowercase()
                // The MIME type comes from the lowercased extension: "Art.PNG" gives image/png,
                // while anything unlisted, such as heic or a file with no extension, is labelled
                // image/jpeg.
                val mime = when (ext) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }
                builder.addFormDataPart("cover", it.name, it.asRequestBody(mime.toMediaTypeOrNull()))
            }
        }
        // 最多上传 4 张图片
        images.take(4).forEach {
            // The cap of four is applied before the existence check, so missing files are not
            // replaced: with five images where the second is missing, only three are sent.
            if (it.exists()) {
                val ext = it.extension.lowercase()
                val mime = when (ext) { "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "image/jpeg" }
                builder.addFormDataPart("images[]", it.name, it.asRequestBody(mime.toMediaTypeOrNull()))
            }
        }
        val request = Request.Builder()
            .url(ApiClient.BASE_URL)
            .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
            .post(builder.build())
            .build()
        ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
