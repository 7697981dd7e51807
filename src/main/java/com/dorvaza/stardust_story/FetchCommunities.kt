package com.dorvaza.stardust_story

import okhttp3.Request

// 阻塞发起社区列表请求。
internal fun fetchCommunities(): String {
    val request = Request.Builder()
        .url("http://stardust.example/app_api.php?action=get_communities")
        .get()
        .build()
    return client.newCall(request).execute().use { response ->
        response.body?.string() ?: ""
    }
}
