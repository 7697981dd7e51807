/*
 * Accepts a guild application, then refreshes the caller's data whatever the server replied.
 */
package com.dorvaza.stardust_story

import android.content.Context

internal suspend fun acceptGuildApp(context: Context, guildId: Int, appId: Int, onRefreshData: () -> Unit) { ApiClient.handleGuildApp(context, guildId, appId, "accept"); onRefreshData() }
