/*
 * Publishes a "dynamic" post from the publish sheet: the picked images (at most nine) are copied
 * into the cache and sent with the title, text and topic through create_post; on success the
 * sheet's onSuccess runs. isPublishing is cleared in every case, so the sheet can publish again.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun publishDynamicPost(
    context: Context,
    onSuccess: () -> Unit,
    uris: List<Uri>,
    title: String,
    content: String,
    topic: String,
    isPublishing: MutableState<Boolean>,
) {
    try {
        val files = withContext(Dispatchers.IO) {
            uris.take(9).mapIndexed { i, uri ->
                File(context.cacheDir, "dynamic_${System.currentTimeMillis()}_$i.jpg").also { file ->
                    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        val json = JSONObject(ApiClient.createDynamicPost(context, title, content, topic, files))
        if (json.optBoolean("success")) {
            Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
            onSuccess()
        } else {
            Toast.makeText(context, json.optString("message", "发布失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        isPublishing.value = false
    }
}
