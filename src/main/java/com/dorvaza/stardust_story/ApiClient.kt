/*
 * Sends multipart form posts to one server script, one per kind of upload, each naming its request
 * by an "action" form field. Every function switches to the IO dispatcher, builds the form,
 * attaches a bearer token from ApiClient.getToken(context), runs the call synchronously on
 * ApiClient.client and returns the raw response body as text. Exceptions are caught inside each
 * function and turned into a string result instead of being thrown. Callers must therefore treat
 * an empty string, or the graduation upload's failure JSON, as an error.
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

/**
 * The emoji is always sent under "avatar". The image part is added only when avatarFile is
 * non-null and exists on disk, so a missing file quietly sends a profile update with the emoji
 * alone.
 */
suspend fun updateProfile(nickname: String, signature: String, avatarEmoji: String, avatarFile: File?, context: Context): String {
    return withContext(Dispatchers.IO) {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "update_profile")
                .addFormDataPart("nickname", nickname)
                .addFormDataPart("signature", signature)
                .addFormDataPart("avatar", avatarEmoji)

            // 如果传入了用户选中的图片，加入请求体
            if (avatarFile != null && avatarFile.exists()) {
                // 判断文件类型
                val ext = avatarFile.extension.lowercase()
                // Only the extension "png" maps to image/png. Any other extension, such as "webp"
                // or "gif", is labeled image/jpeg.
                val mime = if (ext == "png") "image/png" else "image/jpeg"
                val requestBody = avatarFile.asRequestBody(mime.toMediaTypeOrNull())

                // 取一个独特的文件名
                val fileName = "avatar_${System.currentTimeMillis()}.${ext}"
                // The part name is "avatar_file", and the file name takes the form
                // avatar_<millis>.<ext>, so repeated uploads get distinct names.
                builder.addPart(MultipartBody.Part.createFormData("avatar_file", fileName, requestBody))
            }

            val request = Request.Builder().url("https://www.app-server.example/app_api.php").header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()
            // execute() blocks, which is why the work runs on Dispatchers.IO. use closes the
            // response, and a null body yields "".
            ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) { e.printStackTrace(); "" }
    }
}

/**
 * Unlike updateProfile, this does not check that the file exists. A missing file throws inside the
 * try and returns "".
 */
suspend fun uploadCustomProfileBg(file: File, context: Context): String {
    return withContext(Dispatchers.IO) {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("action", "upload_profile_bg")
            val ext = file.extension.lowercase()
            val mime = if (ext == "png") "image/png" else "image/jpeg"
            val requestBody = file.asRequestBody(mime.toMediaTypeOrNull())
            val fileName = "bg_${System.currentTimeMillis()}.${ext}"

            builder.addPart(MultipartBody.Part.createFormData("bg_image", fileName, requestBody))
            val request = Request.Builder().url("https://www.app-server.example/app_api.php").header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()
            ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) { e.printStackTrace(); "" }
    }
}

/**
 * On any exception this returns a fixed JSON with success false instead of "", so callers can
 * parse it like a server reply.
 */
suspend fun uploadGraduation(message: String, image: File, context: Context): String = withContext(Dispatchers.IO) {
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("action", "cl_graduation_upload")
            .addFormDataPart("message", message)
        // A file with no extension becomes "jpg", which gives the name grad.jpg and the type
        // image/jpeg.
        val ext = image.extension.lowercase().ifEmpty { "jpg" }
        val mime = if (ext == "png") "image/png" else "image/jpeg"
        builder.addPart(MultipartBody.Part.createFormData("image", "grad.$ext", image.asRequestBody(mime.toMediaTypeOrNull())))
        ApiClient.client.newCall(Request.Builder().url("https://www.app-server.example/app_api.php").header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) { """{"success":false,"message":"网络异常"}""" }
}

suspend fun uploadGuildIcon(guildId: Int, file: File, context: Context): String {
    return withContext(Dispatchers.IO) {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_guild_icon")
                .addFormDataPart("guild_id", guildId.toString())

            val ext = file.extension.lowercase()
            val mime = if (ext == "png") "image/png" else "image/jpeg"
            // The file keeps its own name here rather than a timestamped one.
            builder.addFormDataPart("icon_file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))

            val request = Request.Builder().url("https://www.app-server.example/app_api.php").header("Authorization", "Bearer ${ApiClient.getToken(context)}").post(builder.build()).build()
            // The catch below returns "" without printing the exception.
            ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) { "" }
    }
}
