/*
 * Sends a direct message to receiverId, optionally with one image, as an authenticated multipart
 * form. It returns the response body text, or an empty string after printing any exception.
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

// ====================== 发送消息（异步）======================
internal suspend fun sendMessage(receiverId: Int, content: String, imageFile: File?, context: Context): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("action", "send_message")
            .addFormDataPart("receiver_id", receiverId.toString())
            .addFormDataPart("content", content)
        imageFile?.let {
            if (it.exists()) {
                val ext = it.extension.lowercase()
                // Every image is uploaded as "chat_img.<ext>" whatever its real name. Only png
                // keeps its own type, so webp or gif is labelled image/jpeg.
                val mime = when (ext) { "png" -> "image/png"; else -> "image/jpeg" }
                builder.addPart(MultipartBody.Part.createFormData("image", "chat_img.${ext}", it.asRequestBody(mime.toMediaTypeOrNull())))
            }
        }
        val request = Request.Builder().url(ApiClient.BASE_URL)
            .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
            .post(builder.build()).build()
        // use closes the response after the body is read, and the status code is not checked.
        ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) { e.printStackTrace(); "" }
}
