/*
 * Builds a multipart publish_novel request from the story fields, optional chapter and completion
 * flags, a cover and any number of work images, then posts it with the stored bearer token. It
 * returns the response body text, or an empty string if anything throws.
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

// ====================== 发布小说 ======================
internal suspend fun publishNovel(
    type: String, mode: String, category: String, title: String,
    description: String, content: String, coverEmoji: String, coverGradient: String,
    novelId: Int, chapterTitle: String, isComplete: Boolean,
    coverFile: File?, workImages: List<File>, context: Context
): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("action", "publish_novel")
        builder.addFormDataPart("type", type)
        builder.addFormDataPart("mode", mode)
        builder.addFormDataPart("category", category)
        builder.addFormDataPart("title", title)
        builder.addFormDataPart("description", description)
        builder.addFormDataPart("content", content)
        builder.addFormDataPart("cover_emoji", coverEmoji)
        builder.addFormDataPart("cover_gradient", coverGradient)

        // Optional fields are left out rather than sent empty: novel_id only when positive,
        // chapter_title only when not blank, and is_complete only as "1" when true, never as "0".
        if (novelId > 0) builder.addFormDataPart("novel_id", novelId.toString())
        if (chapterTitle.isNotBlank()) builder.addFormDataPart("chapter_title", chapterTitle)
        if (isComplete) builder.addFormDataPart("is_complete", "1")

        coverFile?.let {
            if (it.exists()) {
                val ext = it.extension.lowercase()
                // Only png is recognised here, so gif or webp files are still sent but labelled
                // image/jpeg.
                val mime = when (ext) { "png" -> "image/png"; else -> "image/jpeg" }
                // The server sees the cover as "cover.<ext>" rather than its real name, and a file
                // with no extension becomes "cover.".
                builder.addPart(MultipartBody.Part.createFormData("cover_image", "cover.${ext}", it.asRequestBody(mime.toMediaTypeOrNull())))
            }
        }

        // There is no count limit, and the index comes from the original list, so when the second
        // of three files is missing the parts are named work_0 and work_2.
        workImages.forEachIndexed { index, file ->
            if (file.exists()) {
                val ext = file.extension.lowercase()
                val mime = when (ext) { "png" -> "image/png"; else -> "image/jpeg" }
                builder.addPart(
                    MultipartBody.Part.createFormData(
                        "work_images[]",
                        "work_$index.$ext",
                        file.asRequestBody(mime.toMediaTypeOrNull())
                    )
                )
            }
        }

        val request = Request.Builder().url(ApiClient.BASE_URL)
            .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
            .post(builder.build()).build()

        ApiClient.client.newCall(request).execute().use { response ->
            response.body?.string() ?: ""
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
