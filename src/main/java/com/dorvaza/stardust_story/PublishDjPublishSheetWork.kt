/*
 * Copies the chosen cover and chapter images into the cache directory and rejects any file over 5
 * MB with a toast. It then sends the form and files through ApiClient.publishDoujinWork and shows
 * the JSON reply's message. Any exception ends the call without a message.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

// Returns the cache file even when the content resolver yields no stream; null only on failure.
// Also used by publishGuildShare.
fun copyUriToCache(ctx: Context, uri: Uri, name: String): File? {
    return runCatching {
        val out = File(ctx.cacheDir, name)
        ctx.contentResolver.openInputStream(uri)?.use { i ->
            FileOutputStream(out).use { o ->
                i.copyTo(o)
            }
        }
        out
    }.getOrNull()
}

internal suspend fun publishDjPublishSheetWork(
    ctx: Context,
    form: Map<String, String>,
    onSuccess: () -> Unit,
    coverUri: MutableState<Uri?>,
    chapterUris: MutableState<List<Uri>>
) {
    try {
        // 封面
        val cover = coverUri.value?.let { copyUriToCache(ctx, it, "dj_cover_${System.currentTimeMillis()}.jpg") }
        // The limit 5L * 1024 * 1024 is 5,242,880 bytes. A null cover skips this check and is
        // passed on as null.
        if (cover != null && cover.length() > 5L * 1024 * 1024) {
            Toast.makeText(ctx, "图片不能超过 5MB", Toast.LENGTH_SHORT).show()
            return
        }

        // 章节
        val chapters = chapterUris.value
            .mapNotNull { copyUriToCache(ctx, it, "dj_ch_${System.currentTimeMillis()}_${(0..999).random()}.jpg") }
        // Failed copies are dropped by mapNotNull, so fewer chapters may be sent than were chosen.
        // One oversized page aborts the whole publish.
        if (chapters.any { it.length() > 5L * 1024 * 1024 }) {
            Toast.makeText(ctx, "单张图片不能超过 5MB", Toast.LENGTH_SHORT).show()
            return
        }

        // The reply must parse as JSON. Otherwise JSONObject throws and the catch ends the call
        // silently.
        val resp = ApiClient.publishDoujinWork(ctx, form, cover, chapters)
        val o = JSONObject(resp)
        // A missing success field reads as false. onSuccess runs only on true.
        if (o.optBoolean("success")) {
            Toast.makeText(ctx, o.optString("message", "发布成功"), Toast.LENGTH_LONG).show()
            onSuccess()
        } else {
            Toast.makeText(ctx, o.optString("message", "发布失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {}
}
