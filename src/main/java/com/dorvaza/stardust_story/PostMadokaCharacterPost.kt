/*
 * Publishes a character post with a title, text and files through ApiClient.createCharacterPost.
 * On success it closes the post sheet, switches the tab to "posts", adds 0.6 to heat and one to
 * the post count, then reloads posts. A rejection shows a toast with the server's message or a
 * fallback, and exceptions are silently swallowed.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import java.io.File

import org.json.JSONObject

suspend fun postMadokaCharacterPost(
    context: Context,
    charId: Int,
    title: String,
    text: String,
    files: List<File>,
    showPostSheet: androidx.compose.runtime.MutableState<Boolean>,
    currentTab: androidx.compose.runtime.MutableState<String>,
    heat: androidx.compose.runtime.MutableState<Double>,
    postCount: androidx.compose.runtime.MutableState<Int>,
    character: MadokaCharacter?,
    isLoadingPosts: androidx.compose.runtime.MutableState<Boolean>,
    hasMorePosts: androidx.compose.runtime.MutableState<Boolean>,
    posts: androidx.compose.runtime.MutableState<List<MadokaCharPost>>,
    postsPage: androidx.compose.runtime.MutableState<Int>
) {
    try {
        val res = ApiClient.createCharacterPost(context, charId, title, text, files)
        val json = JSONObject(res)
        if (!json.optBoolean("success")) { Toast.makeText(context, json.optString("message", "发布失败"), Toast.LENGTH_SHORT).show(); return }
        showPostSheet.value = false
        currentTab.value = "posts"
        heat.value = heat.value + 0.6
        postCount.value = postCount.value + 1
        // Reloading from page 1 makes the list include the newly created post.
        loadPosts(context, charId, character, isLoadingPosts, hasMorePosts, posts, postsPage, 1, true)
    } catch (_: Exception) {}
}
