/*
 * Dissolves guild gid through ApiClient, shows a short toast, then invokes onRefreshAll so the
 * caller can reload.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

suspend fun dissolveGuildAndRefresh(
    ctx: Context,
    gid: Int,
    onRefreshAll: () -> Unit,
) {
    ApiClient.dissolveGuild(ctx, gid)
    Toast.makeText(ctx, "已解散", Toast.LENGTH_SHORT).show()
    onRefreshAll()
}
