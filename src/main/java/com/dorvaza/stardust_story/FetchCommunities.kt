/*
 * Blocking GET of the community list, returning the response body as raw text.
 */
package com.dorvaza.stardust_story

import okhttp3.Request

// 阻塞发起社区列表请求。
internal fun fetchCommunities(): String {
    val request = Request.Builder()
        .url(ApiClient.BASE_URL + "?action=get_communities")
        .get()
        .build()
    // A missing body yields an empty string, and use closes the response.
    return ApiClient.client.newCall(request).execute().use { response ->
        response.body?.string() ?: ""
    }
}
