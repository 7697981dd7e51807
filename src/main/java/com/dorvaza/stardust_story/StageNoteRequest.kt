/*
 * Builds a multipart form that creates a stage note from a tag, title and content plus every
 * existing image given, with no count limit, and posts it with a bearer token. It returns the body
 * text, or on any exception a fixed JSON object with success false.
 */
package com.dorvaza.stardust_story

import android.content.Context
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

private suspend fun stageNoteRequest(
    tag: String,
    title: String,
    content: String,
    images: List<File>,
    context: Context
): String {
    return try {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipartBuilder.addFormDataPart("action", "cl_stage_create")
        multipartBuilder.addFormDataPart("tag", tag)
        multipartBuilder.addFormDataPart("title", title)
        multipartBuilder.addFormDataPart("content", content)
        // The index counts every given file, skipped ones included, so names can have gaps: with
        // three files and the second missing, the parts are stage_0 and stage_2.
        images.forEachIndexed { index, file ->
            if (file.exists()) {
                // A file with no extension still gets one, so "photo" at index 0 is sent as
                // stage_0.jpg.
                val extension = file.extension.lowercase().ifEmpty { "jpg" }
                val contentType = if (extension == "png") "image/png" else "image/jpeg"
                multipartBuilder.addPart(
                    MultipartBody.Part.createFormData(
                        "images[]",
                        "stage_$index.$extension",
                        file.asRequestBody(contentType.toMediaTypeOrNull())
                    )
                )
            }
        }
        val requestBody = multipartBuilder.build()
        val request = Request.Builder()
            .url(ApiClient.BASE_URL)
            .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
            .post(requestBody)
            .build()
        val response = ApiClient.client.newCall(request).execute()
        response.use { it.body?.string() ?: "" }
    } catch (e: Exception) {
        """{"success":false,"message":"网络异常"}"""
    }
}
