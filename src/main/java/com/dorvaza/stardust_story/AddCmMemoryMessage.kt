/*
 * Posts a message on a memory, shows the server's reply as a toast, and on success fetches the
 * full message list again into the caller's state. Any network or JSON exception is swallowed and
 * leaves msgs as it was.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun addCmMemoryMessage(
    context: Context,
    item: CmItem,
    text: String,
    msgs: MutableState<List<CmMsg>>
) {
    try {
        val response = ApiClient.post(
            context,
            mapOf(
                "action" to "cl_memory_add_message",
                "memory_id" to item.id.toString(),
                "content" to text
            )
        )
        val json = JSONObject(response)
        // The toast appears even when the post fails; the default text is used only when the reply
        // has no message field.
        Toast.makeText(context, json.optString("message", "留言成功"), Toast.LENGTH_SHORT).show()
        if (!json.optBoolean("success")) return

        val loadedResponse = ApiClient.post(
            context,
            mapOf(
                "action" to "cl_memory_messages",
                "memory_id" to item.id.toString()
            )
        )
        val loadedJson = JSONObject(loadedResponse)
        // The list is replaced only when the reload succeeds; a missing data object throws and is
        // swallowed, while a missing messages array yields an empty list.
        if (loadedJson.optBoolean("success")) {
            val arr = loadedJson.getJSONObject("data").optJSONArray("messages")
            val loaded = mutableListOf<CmMsg>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    loaded.add(
                        CmMsg(
                            m.optInt("user_id"),
                            m.optString("nickname", "旅人"),
                            m.optString("avatar", ""),
                            m.optString("content"),
                            m.optString("time")
                        )
                    )
                }
            }
            msgs.value = loaded
        }
    } catch (_: Exception) {}
}
