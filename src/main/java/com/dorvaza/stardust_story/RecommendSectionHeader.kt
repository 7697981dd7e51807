/*
 * Shows the recommendations section title, whose action reloads recommended users from the
 * home_data endpoint and swaps them into recommendsState. The request runs in the given coroutine
 * scope. The new list is built in full before it is assigned, so a parse failure partway through
 * leaves the old list on screen and reports the error in a toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun LazyItemScope.RecommendSectionHeader(
    scope: CoroutineScope,
    context: Context,
    recommendsState: MutableState<List<RecommendUser>>
) {
    SectionTitle(
        title = "同好推荐",
        actionText = "换一批 ›",
        onActionClick = {
            scope.launch {
                try {
                    val res = ApiClient.get(context, "home_data")
                    val json = JSONObject(res)
                    // When success is false or missing, nothing changes and no message is shown.
                    if (json.optBoolean("success")) {
                        val data = json.getJSONObject("data")
                        val array = data.getJSONArray("recommends")
                        val newList = mutableListOf<RecommendUser>()
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            val rawAvatar = obj.optString("avatar", "")
                            // A JSON null read through optString comes back as the text "null", so
                            // both that and an empty string become a null avatar.
                            val avatar = if (rawAvatar == "null" || rawAvatar.isEmpty()) null else rawAvatar
                            newList.add(
                                RecommendUser(
                                    id = obj.getInt("id"),
                                    nickname = obj.getString("nickname"),
                                    avatar = avatar
                                )
                            )
                        }
                        recommendsState.value = newList
                        Toast.makeText(context, "已为你换了一批新同好 ✨", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "刷新失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    )
}
