/*
 * Builds a multipart form that creates a post from a title, content, category and up to three
 * image files. It sends the form with a bearer token and returns the body text, or "" on any
 * exception.
 */
package com.dorvaza.stardust_story

import android.content.Context
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

private suspend fun madokaBattlePostRequest(
    title: String,
    content: String,
    category: String,
    images: List<File>,
    context: Context
): String {
    return try {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipartBuilder.addFormDataPart("action", "madoka_battle_create")
        multipartBuilder.addFormDataPart("title", title)
        multipartBuilder.addFormDataPart("content", content)
        multipartBuilder.addFormDataPart("category", category)
        // At most three images are attached to a post
        images.take(3).forEach { file ->
            if (file.exists()) {
                val extension = file.extension.lowercase()
                // Only a png extension, in any case, maps to image/png; gif, webp or no extension
                // are all labeled image/jpeg.
                val contentType = when (extension) {
                    "png" -> "image/png"
                    else -> "image/jpeg"
                }
                // The part keeps the file's own name as its filename.
                multipartBuilder.addFormDataPart(
                    "images[]",
                    file.name,
                    file.asRequestBody(contentType.toMediaTypeOrNull())
                )
            }
        }
        val requestBody = multipartBuilder.build()
        val request = Request.Builder()
            .url(ApiClient.BASE_URL)
            .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
            .post(requestBody)
            .build()
        ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
