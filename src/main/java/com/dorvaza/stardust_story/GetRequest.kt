/*
 * Sends a GET to the shared base URL with the action as a query parameter, adding a bearer token
 * only when asked. It returns the body text, or "" if the body is absent or anything throws.
 */
package com.dorvaza.stardust_story

import android.content.Context
import okhttp3.Request

private suspend fun getRequest(
    action: String,
    needAuth: Boolean,
    context: Context
): String {
    return try {
        val url = "${ApiClient.BASE_URL}?action=$action"
        val requestBuilder = Request.Builder().url(url).get()
        if (needAuth) {
            requestBuilder.header("Authorization", "Bearer ${ApiClient.getToken(context)}")
        }
        val request = requestBuilder.build()
        val response = ApiClient.client.newCall(request).execute()
        response.use { it.body?.string() ?: "" }
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
