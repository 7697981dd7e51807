/*
 * Copies the picked image into a fixed cache file, uploads it as guild gid's icon, and stores the
 * returned icon value into currentIcon so observing Compose UI updates.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import org.json.JSONObject

suspend fun uploadGuildIconFromUri(
    ctx: Context,
    uri: Uri,
    gid: Int,
    currentIcon: MutableState<String>,
) {
    val tmpFile = File(ctx.cacheDir, "guild_icon.jpg")
    ctx.contentResolver.openInputStream(uri)?.use { ins ->
        tmpFile.outputStream().use { out -> ins.copyTo(out) }
    }
    val res = ApiClient.uploadGuildIcon(ctx, gid, tmpFile)
    val json = JSONObject(res)
    // A missing or false success flag leaves currentIcon unchanged and shows no toast.
    if (json.optBoolean("success")) {
        currentIcon.value = json.getJSONObject("data").optString("icon")
        Toast.makeText(ctx, "上传成功", Toast.LENGTH_SHORT).show()
    }
}
