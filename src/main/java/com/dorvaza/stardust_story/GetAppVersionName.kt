/*
 * The installed app's versionName, as the update check compares it with the server's.
 */
package com.dorvaza.stardust_story

import android.content.Context

fun getAppVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
