/*
 * Streams an HTTP download into one fixed file in the app's external downloads directory. After
 * each chunk it reports whole-number percent progress on the main dispatcher. A failed status, a
 * missing body or directory, or any thrown exception returns null instead of the file.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

private suspend fun downloadApkFile(
    url: String,
    context: Context,
    onProgress: (Int) -> Unit
): File? {
    return try {
        val request = Request.Builder().url(url).build()
        val response = ApiClient.client.newCall(request).execute()
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        // OkHttp gives -1 here when the length is unknown, which the check below treats as "no
        // progress".
        val totalBytes = body.contentLength()
        val cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: return null
        if (!cacheDir.exists()) cacheDir.mkdirs()
        val apkFile = File(cacheDir, "stardust_update.apk")
        // Every call writes to the same name, so a previous download is removed first.
        if (apkFile.exists()) apkFile.delete()
        val inputStream = body.byteStream()
        val outputStream = FileOutputStream(apkFile)
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var totalRead = 0L
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
            totalRead += bytesRead
            // Progress is only reported when the server sends a content length
            if (totalBytes > 0) {
                // Multiplying before dividing keeps the Long math exact enough, so 4096 of 10000
                // bytes gives 409600 / 10000 = 40.
                val progress = ((totalRead * 100) / totalBytes).toInt()
                withContext(Dispatchers.Main) {
                    onProgress(progress)
                }
            }
        }
        outputStream.flush()
        outputStream.close()
        inputStream.close()
        apkFile
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
