/*
 * Renders the member-management entries of a guild dropdown menu, each of which closes the menu
 * and sends one action string for the given guild and user through ApiClient.manageGuildMember.
 * When that call returns, the code runs onRefreshData, all inside a coroutine started on the
 * caller's scope. The role string decides which admin toggle appears.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 管理成员的下拉菜单项
@Composable
fun ColumnScope.ManageMemberMenuItems(
    role: String,
    scope: CoroutineScope,
    context: Context,
    guildId: Int,
    uid: Int,
    onRefreshData: () -> Unit,
    expanded: MutableState<Boolean>
) {
    // 拆分出各个功能项的点击事件 lambda
    val onPromote: () -> Unit = remember(scope, context, guildId, uid, onRefreshData) {
        {
            // Closing the menu first hides it at once, without waiting for the network call.
            expanded.value = false
            // 使用 scope.launch 调用挂起函数
            scope.launch {
                // onRefreshData runs only after this call returns in the same coroutine; if the
                // call throws, the refresh is skipped.
                ApiClient.manageGuildMember(context, guildId, uid, "set_admin")
                onRefreshData()
            }
        }
    }
    // This follows the same close, call, refresh pattern as promotion, but sends "remove_admin".
    val onDemote: () -> Unit = remember(scope, context, guildId, uid, onRefreshData) {
        {
            expanded.value = false
            scope.launch {
                ApiClient.manageGuildMember(context, guildId, uid, "remove_admin")
                onRefreshData()
            }
        }
    }
    val onTransfer: () -> Unit = remember(scope, context, guildId, uid, onRefreshData) {
        {
            expanded.value = false
            scope.launch {
                ApiClient.manageGuildMember(context, guildId, uid, "transfer")
                onRefreshData()
            }
        }
    }
    val onKick: () -> Unit = remember(scope, context, guildId, uid, onRefreshData) {
        {
            expanded.value = false
            scope.launch {
                ApiClient.manageGuildMember(context, guildId, uid, "kick")
                onRefreshData()
            }
        }
    }

    // Only "member" or "admin" adds a toggle item; any other role string shows neither.
    when (role) {
        "member" -> DropdownMenuItem(text = { Text("设为管理员") }, onClick = onPromote)
        "admin" -> DropdownMenuItem(text = { Text("取消管理员") }, onClick = onDemote)
    }
    // Transfer and kick are shown for every role value.
    DropdownMenuItem(text = { Text("转让会长") }, onClick = onTransfer)
    DropdownMenuItem(text = { Text("踢出公会") }, onClick = onKick)
}
