/*
 * Asks the server for the latest app version. If it is newer than the installed one, it opens the
 * update dialog through two shared state holders; otherwise a toast says the app is already
 * current.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

// 更新版本检查
internal class MeScreenUpdateCheck(
    private val context: Context,
    private val updateData: MutableState<JSONObject?>,
    private val showUpdateDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val resp = ApiClient.checkAppUpdate(context)
            val json = JSONObject(resp)
            // A response without success set to true shows nothing at all.
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                val remoteVersion = data.optString("version").trim()
                val currentVersion = getAppVersionName(context).trim()
                // An empty remote version counts as no update.
                if (remoteVersion.isNotEmpty() && isNewVersion(remoteVersion, currentVersion)) {
                    // The data is stored before the flag is raised, so it is already in place when
                    // the dialog flag turns true.
                    updateData.value = data
                    showUpdateDialog.value = true
                } else {
                    Toast.makeText(context, "当前已是最新版本 v$currentVersion", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // Network errors, unparsable JSON and a missing data object all end here.
            Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
        }
    }
}
