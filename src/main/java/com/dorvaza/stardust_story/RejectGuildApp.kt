/*
 * Rejects a guild application, ignores the server reply, then asks the caller to refresh.
 */
package com.dorvaza.stardust_story

import android.content.Context

internal suspend fun rejectGuildApp(context: Context, guildId: Int, appId: Int, onRefreshData: () -> Unit) { ApiClient.handleGuildApp(context, guildId, appId, "reject"); onRefreshData() }
