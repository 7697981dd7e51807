/*
 * Turns each incoming JSON string into a chat message appended to the shared state's list,
 * ignoring other message types and logging strings that fail to parse.
 */
package com.dorvaza.stardust_story

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class MadokaHallChatCollector(
    private val state: MadokaHallState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        try {
            // Any exception from parsing or appending is caught below, so a bad string is logged
            // and skipped rather than ending collection.
            val obj = JSONObject(value)
            if (obj.optString("type") == "chat_message") {
                val nickname = obj.optString("nickname")
                val text = obj.optString("text")
                // me is true only when the nickname exactly equals the state's hero name; the
                // icon is always the same emoji.
                state.chatMessages.add(MadokaHallChatMessage(
                    name = nickname,
                    icon = "🌸",
                    text = text,
                    time = obj.optString("time"),
                    me = nickname == state.heroName
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
