/*
 * Publishes from the publish sheet through publish_novel: a single piece, the first chapter of a
 * new series, or a new chapter of the picked series, with the cover (a preset or the custom image)
 * and the picked work images copied into the cache. On success the sheet's onSuccess runs;
 * isPublishing is cleared in every case.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun publishSeriesOrWork(
    isSerial: Boolean, seriesDraft: SeriesDraft?, context: Context, onSuccess: () -> Unit,
    selectedMode: String, pickedSeriesId: Int?, newSeriesDesc: String, newSeriesCategory: String,
    coverEmoji: String, coverGradient: String, content: String, title: String, selectedCategory: String,
    newSeriesTitle: String, chapterTitle: String, selectedWorkUris: List<Uri>, selectedType: String,
    customCoverUri: Uri?, customCoverFile: File?, isComplete: Boolean, isPublishing: MutableState<Boolean>
) {
    try {
        // 续写已有作品时按 addChapter 发，章节挂到选中的作品下
        val addChapter = isSerial && selectedMode == "pick"
        val images = withContext(Dispatchers.IO) {
            selectedWorkUris.mapIndexedNotNull { i, uri -> copyUriToCache(context, uri, "work_${System.currentTimeMillis()}_$i.jpg") }
        }
        val json = JSONObject(publishNovel(
            selectedType, if (addChapter) "addChapter" else "new",
            when { addChapter -> seriesDraft?.category ?: ""; isSerial -> newSeriesCategory; else -> selectedCategory },
            if (isSerial) newSeriesTitle else title, newSeriesDesc, content, coverEmoji, coverGradient,
            if (addChapter) pickedSeriesId ?: 0 else 0, if (isSerial) chapterTitle else "", isComplete,
            customCoverFile.takeIf { customCoverUri != null && coverEmoji.isEmpty() }, images, context
        ))
        if (json.optBoolean("success")) {
            Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
            onSuccess()
        } else {
            Toast.makeText(context, json.optString("message", "发布失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        isPublishing.value = false
    }
}
