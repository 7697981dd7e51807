/*
 * Sends the set_admin action for one guild member, then calls onRefreshData.
 */
package com.dorvaza.stardust_story

import android.content.Context

/**
 * 设置公会成员为管理员
 */
suspend fun setGuildMemberAdmin(context: Context, guildId: Int, uid: Int, onRefreshData: () -> Unit) {
    ApiClient.manageGuildMember(context, guildId, uid, "set_admin")
    onRefreshData()
}
