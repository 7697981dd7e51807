/*
 * Publishes a stage note. Picked images are copied into cache files and each is checked against a
 * 10 MB limit, then they are sent with the tag and the trimmed title and content via
 * ApiClient.createStageNote. The JSON reply's message is shown as a toast, and only a reply with
 * success true calls onSubmitted. Every exit, including an oversized image or an exception, resets
 * posting to false.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

internal suspend fun submitStageNote(
    context: Context,
    onSubmitted: () -> Unit,
    imageUris: MutableState<List<Uri>>,
    posting: MutableState<Boolean>,
    tag: MutableState<String>,
    title: MutableState<String>,
    content: MutableState<String>
) {
    try {
        // Copy each picked image into the cache; images that fail to copy are skipped
        val imageFiles = imageUris.value.mapNotNull { uri ->
            runCatching {
                // The timestamp plus a random 0..999 suffix keeps file names distinct when several
                // images are copied within the same millisecond.
                val tmp = File(context.cacheDir, "stage_${System.currentTimeMillis()}_${(0..999).random()}.jpg")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tmp).use { output -> input.copyTo(output) }
                }
                tmp
            }.getOrNull()
        }
        // The limit is 10,485,760 bytes, and a single file over it aborts the whole submission
        // before any network call.
        val invalid = imageFiles.any { it.length() > 10 * 1024 * 1024 }
        if (invalid) {
            Toast.makeText(context, "单张图片不能超过 10MB", Toast.LENGTH_SHORT).show()
            posting.value = false
            return
        }
        val body = ApiClient.createStageNote(
            context,
            tag.value,
            title.value.trim(),
            content.value.trim(),
            imageFiles
        )
        val json = JSONObject(body)
        Toast.makeText(context, json.optString("message", "发布完成"), Toast.LENGTH_SHORT).show()
        if (json.optBoolean("success")) {
            posting.value = false
            onSubmitted()
        } else {
            posting.value = false
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
        posting.value = false
    }
}
