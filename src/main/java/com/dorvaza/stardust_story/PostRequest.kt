/*
 * Posts the given key-value pairs as a form to the app API and returns the response body text,
 * attaching a bearer token only when needAuth is true. Any exception yields an empty string, so
 * callers cannot tell a failed request from an empty body.
 */
package com.dorvaza.stardust_story

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

// ====================== 异步网络请求（核心网络层）======================
internal suspend fun post(params: Map<String, String>, needAuth: Boolean, context: Context): String = withContext(Dispatchers.IO) {
    try {
        val formBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBuilder.add(key, value)
        }
        val requestBody = formBuilder.build()

        val requestBuilder = Request.Builder()
            .url(ApiClient.BASE_URL)
            .post(requestBody)

        if (needAuth) {
            val token = ApiClient.getToken(context)
            requestBuilder.header("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()
        // execute() blocks, hence Dispatchers.IO; the status code is never checked, so the body of
        // an error response is returned as-is.
        val response = ApiClient.client.newCall(request).execute()
        response.use {
            it.body?.string() ?: ""
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
