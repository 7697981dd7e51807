/*
 * Downloads the image of the first tileset with the shared OkHttp client and decodes it into an
 * ImageBitmap. It returns null on a non-success response, a missing body, undecodable bytes or any
 * exception, including an empty list.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * 异步加载小地图瓦片集图片，返回 ImageBitmap 或 null。
 */
internal suspend fun loadMiniMapTileset(tsList: List<GameTileset>): ImageBitmap? {
    return try {
        val resp = MadokaGameApiClient.client.newCall(
            okhttp3.Request.Builder().url(tsList[0].imageUrl).build()
        ).execute()
        // use closes the response on every path, including when decoding yields null.
        resp.use { r ->
            val bytes = if (r.isSuccessful) r.body?.bytes() else null
            if (bytes != null) {
                val opts = android.graphics.BitmapFactory.Options().apply { inScaled = false }
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?.asImageBitmap()
            } else null
        }
    } catch (e: Exception) { null }
}
